package net.garnonor.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager.ProgressMeter;
import org.junit.jupiter.api.Test;

class LoadReporterTest {

    private static LoadReporter reporter(OutputStream out, AtomicInteger scans) {
        return new LoadReporter(null, () -> {
            scans.incrementAndGet();
            return new Class<?>[0];
        }, new PrintStream(out), ManagementFactory.getMemoryMXBean());
    }

    @Test
    void noLineAtOrPastTheDeadline() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LoadReporter reporter = reporter(out, new AtomicInteger());
        assertTrue(reporter.tick(599_999));
        assertTrue(out.toString().contains("\"t\":599999,"));
        out.reset();
        assertFalse(reporter.tick(600_000));
        assertEquals(0, out.size());
    }

    @Test
    void searchScansEveryTickThenEveryTwoSecondsThenStops() {
        AtomicInteger scans = new AtomicInteger();
        LoadReporter reporter = reporter(new ByteArrayOutputStream(), scans);
        reporter.tick(0);
        reporter.tick(500);
        assertEquals(2, scans.get());
        for (long t = 10_000; t <= 12_000; t += 500) {
            reporter.tick(t);
        }
        assertEquals(4, scans.get()); // at 10000 and 12000
        reporter.tick(60_000);
        reporter.tick(62_500);
        assertEquals(5, scans.get());
    }

    @Test
    void tickStopsOnceTheStreamReportsAnError() {
        LoadReporter reporter = reporter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("stdout closed");
            }
        }, new AtomicInteger());
        assertFalse(reporter.tick(0));
    }

    @Test
    void jsonStringCutsAndEscapes() {
        assertEquals("null", LoadReporter.jsonString(null));
        assertEquals("\"a\\\"b\\\\c\\u000a\\u00e9\\u007f\"", LoadReporter.jsonString("a\"b\\c\n\u00e9\u007f"));
        assertEquals("\"\\ud83d\\ude00?\"", LoadReporter.jsonString("\ud83d\ude00\ud83d"));
        assertEquals(162, LoadReporter.jsonString("x".repeat(200)).length());
    }

    @Test
    void linesCarryTheLoadersBarsAndDoneFollowsTheReloadBar() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LoadReporter reporter = new LoadReporter(null, () -> new Class<?>[] {StartupNotificationManager.class},
                new PrintStream(out), ManagementFactory.getMemoryMXBean());
        ProgressMeter mods = StartupNotificationManager.addProgressBar("Loading mods", 4);
        mods.increment();
        StartupNotificationManager.addModMessage("Loading mods 1/4");
        assertTrue(reporter.tick(0));
        assertTrue(out.toString().endsWith(",\"bars\":[{\"label\":\"Loading mods\",\"current\":1,\"total\":4}],"
                + "\"message\":\"Loading mods 1/4\",\"done\":false}\n"), out.toString());
        mods.complete();
        ProgressMeter reload = StartupNotificationManager.addProgressBar(LoadReporter.RELOAD_BAR, 3);
        assertTrue(reporter.tick(500));
        reload.complete();
        out.reset();
        assertFalse(reporter.tick(1000));
        assertTrue(out.toString().endsWith(",\"bars\":[],\"message\":\"Loading mods 1/4\",\"done\":true}\n"),
                out.toString());
        assertNull(StartupProgress.of(String.class, null));
    }
}
