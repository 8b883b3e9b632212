/*
 * Loads StartupNotificationManager a second time inside the named module loader.standin, which
 * exports and opens nothing, and checks that StartupProgress can read its bars only when given an
 * Instrumentation.
 */
package net.garnonor.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.nio.file.Path;
import java.util.Set;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;
import org.junit.jupiter.api.Test;

class StartupProgressModuleTest {

    @Test
    void readOpensTheLoadersClosedPackage() throws Exception {
        Path standin = Path.of(
                StartupNotificationManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Resolves loader.standin from the directory or jar holding the class, on top of the boot
        // layer's configuration.
        Configuration config = ModuleLayer.boot().configuration()
                .resolve(ModuleFinder.of(standin), ModuleFinder.of(), Set.of("loader.standin"));
        ModuleLayer layer = ModuleLayer.boot().defineModulesWithOneLoader(config, ClassLoader.getSystemClassLoader());
        // This Class differs from the one on the class path, so its static lists start empty.
        Class<?> manager = layer.findLoader("loader.standin").loadClass(StartupNotificationManager.class.getName());

        // With no Instrumentation the closed package blocks reflective access, so read fails.
        assertThrows(IllegalAccessException.class, () -> StartupProgress.of(manager, null).read());
        // ByteBuddyAgent.install attaches an agent to the running JVM and returns its
        // Instrumentation.
        StartupProgress progress = StartupProgress.of(manager, ByteBuddyAgent.install());
        assertTrue(progress.read().bars.isEmpty());
        // the agent has opened the package, so the test can now put a bar on the closed manager's screen
        manager.getMethod("addProgressBar", String.class, int.class).invoke(null, "Loading mods", 4);
        assertEquals("Loading mods", progress.read().bars.get(0).label);
    }
}
