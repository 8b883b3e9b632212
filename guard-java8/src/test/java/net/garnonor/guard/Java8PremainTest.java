/*
 * Checks agentmain under a faked Java 8 version, with both standard streams sent to buffers: it
 * expects exactly three prefixed report lines on stderr and a first stream line on stdout.
 */
package net.garnonor.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class Java8PremainTest {

    @Test
    void agentmainReportsOnStderrThenStartsTheStream() throws InterruptedException {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        String spec = System.getProperty("java.specification.version");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // Encoded as UTF-8 so that decoding the buffer as UTF-8 below gives back the same text.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        System.setProperty("java.specification.version", "1.8");
        try {
            Java8Premain.agentmain(null, null);
            // Waits up to about 5 s (50 × 100 ms) for stdout bytes, since the first line may
            // arrive after agentmain returns.
            for (int i = 0; i < 50 && out.size() == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restored in finally so a failed call still leaves later tests with the real version
            // and streams.
            System.setProperty("java.specification.version", spec);
            System.setOut(stdout);
            System.setErr(stderr);
        }
        String[] report = err.toString(StandardCharsets.UTF_8).split("\n");
        assertEquals(3, report.length);
        for (String line : report) {
            assertTrue(line.startsWith("[garnonor-guard] Java 8: "), line);
        }
        assertTrue(out.toString().startsWith("[hm-load] {\"v\":1,"), out.toString());
    }
}
