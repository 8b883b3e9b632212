package net.garnonor.guard;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflective reader for FML's startup progress bars and the loading screen's
 * latest message.
 *
 * <p>FML's startup classes are resolved by name, never linked, and every result
 * collapses to plain scalars and strings.
 *
 * <p>Accessor {@link Method}s are resolved once and cached per element class.
 */
final class StartupProgress {

    /**
     * The manager class under Forge and NeoForge. Names are matched exactly.
     */
    static final String[] MANAGER_CLASSES = {
        "net.minecraftforge.fml.loading.progress.StartupNotificationManager",
        "net.neoforged.fml.loading.progress.StartupNotificationManager",
    };

    /** One live progress bar: its label and its step count. */
    static final class Bar {
        final String label;
        final int current;
        final int total;

        Bar(String label, int current, int total) {
            this.label = label;
            this.current = current;
            this.total = total;
        }
    }

    /** One read of the manager; {@code null} message means none on screen. */
    static final class Reading {
        final List<Bar> bars;
        final String message;

        Reading(List<Bar> bars, String message) {
            this.bars = bars;
            this.message = message;
        }
    }

    private final Class<?> manager;
    private final Instrumentation inst;
    /**
     * getMethod finds only public methods, inherited ones included; both accessors are invoked
     * with a null target, so they must be static.
     */
    private final Method currentProgress; // static () -> List<elem>
    private final Method messages; // static () -> List<message tuple>
    // keyed by element class name + "#" + accessor name
    private final Map<String, Method> elementMethods = new HashMap<>();

    private StartupProgress(Class<?> manager, Instrumentation inst) throws NoSuchMethodException {
        this.manager = manager;
        this.inst = inst;
        this.currentProgress = manager.getMethod("getCurrentProgress");
        this.messages = manager.getMethod("getMessages");
    }

    /**
     * The manager among the VM's loaded classes, or {@code null} if FML hasn't
     * loaded it. Matching is by exact name.
     */
    static Class<?> findManager(Class<?>[] loaded) {
        // Returns the first match in the order the VM lists its classes, even if both Forge and
        // NeoForge names are loaded.
        for (Class<?> c : loaded) {
            String name = c.getName();
            for (String wanted : MANAGER_CLASSES) {
                if (wanted.equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * A reader over an already-found manager, or {@code null} when its two
     * accessors can't be resolved. Both are resolved up front, so a handle
     * that can't read is never handed out.
     */
    static StartupProgress of(Class<?> manager, Instrumentation inst) {
        try {
            return new StartupProgress(manager, inst);
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    /**
     * One point-in-time read. Throws (rather than nulling) on any reflective
     * failure so the caller owns the policy of treating failure as a dead end.
     */
    Reading read() throws ReflectiveOperationException {
        List<Bar> bars = new ArrayList<Bar>();
        // A result that is not a List reads as empty, and null elements are skipped instead of
        // failing the whole read.
        for (Object meter : asList(call(currentProgress, null))) {
            if (meter == null) {
                continue;
            }
            Object name = call(element(meter, "name"), meter);
            Object steps = call(element(meter, "steps"), meter);
            Object current = call(element(meter, "current"), meter);
            // String.valueOf turns a null name into the label "null". Non-numeric counts become 0,
            // and longs are truncated by intValue.
            bars.add(new Bar(String.valueOf(name), toInt(current), toInt(steps)));
        }

        String message = null;
        List<?> recent = asList(call(messages, null));
        // Only the first entry of the message list is used; its "message" accessor must return an
        // object with getText.
        if (!recent.isEmpty() && recent.get(0) != null) {
            Object age = recent.get(0);
            Object msg = call(element(age, "message"), age);
            if (msg != null) {
                Object text = call(element(msg, "getText"), msg);
                message = text == null ? null : text.toString();
            }
        }

        return new Reading(bars, message);
    }

    private static List<?> asList(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** A cached zero-arg accessor on {@code target}'s class. */
    private Method element(Object target, String name) throws NoSuchMethodException {
        Class<?> c = target.getClass();
        // The key includes the class name because different element classes need their own Method,
        // even for the same accessor name.
        String key = c.getName() + "#" + name;
        Method m = elementMethods.get(key);
        if (m == null) {
            // A missing accessor throws NoSuchMethodException out of read, and the reporter then
            // drops this reader.
            m = c.getMethod(name);
            elementMethods.put(key, m);
        }
        return m;
    }

    /**
     * Invoke an accessor. If its package is closed to us and the module can be
     * modified, open that package through {@link Instrumentation} and retry once.
     */
    private Object call(Method m, Object target) throws ReflectiveOperationException {
        // Exceptions other than IllegalAccessException, such as InvocationTargetException,
        // propagate unchanged.
        try {
            return m.invoke(target);
        } catch (IllegalAccessException closed) {
            // Only one retry: if the second invoke is also refused, its IllegalAccessException
            // propagates.
            if (!openPackageOf(m.getDeclaringClass())) {
                throw closed;
            }
            m.setAccessible(true);
            return m.invoke(target);
        }
    }

    private boolean openPackageOf(Class<?> c) {
        if (inst == null) {
            return false;
        }
        Module target = c.getModule();
        // An unnamed module cannot be redefined, and a module the Instrumentation reports as
        // unmodifiable cannot be opened.
        if (!target.isNamed() || !inst.isModifiableModule(target)) {
            return false;
        }
        Module self = StartupProgress.class.getModule();
        String pkg = c.getPackageName();
        // Adds both an export and an open of that one package to this class's module; reads, uses
        // and provides are left unchanged.
        inst.redefineModule(
                target, Set.of(), Map.of(pkg, Set.of(self)), Map.of(pkg, Set.of(self)), Set.of(), Map.of());
        return true;
    }

    /** The discovered manager class name. */
    String managerName() {
        return manager.getName();
    }
}
