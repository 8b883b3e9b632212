package net.garnonor.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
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
}
