/*
 * Runs premain with no arguments and no Instrumentation, and expects a stream line on stdout whose
 * bars field is null.
 */
package net.garnonor.guard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class PremainTest {

    @Test
    void premainSetsTheStreamGoingOnStdout() throws InterruptedException {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each println land in the buffer at once.
        System.setOut(new PrintStream(captured, true));
        try {
            Premain.premain(null, null);
            // Polls for up to about 5 s, as the line may arrive after premain returns.
            for (int i = 0; i < 50 && captured.size() == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(stdout);
        }
        String line = captured.toString();
        assertTrue(line.startsWith("[hm-load] {\"v\":1,\"t\":"), line);
        assertTrue(line.contains("\"bars\":null"), line);
    }
}
