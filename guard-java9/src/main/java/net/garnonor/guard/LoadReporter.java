package net.garnonor.guard;

import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

/**
 * A daemon thread that turns FML's loading progress into a machine-readable
 * stream on stdout.
 *
 * <p>Every line is prefixed with {@code [hm-load] } followed by one compact JSON
 * object ({@code v} is the format version). A line with {@code "done":true} ends
 * the stream once Minecraft's reload bar has been seen and has gone away again.
 *
 * <p>Progress is read reflectively from FML's {@code StartupNotificationManager}
 * when that class is loaded; without it each line carries only the heap numbers.
 */
final class LoadReporter implements Runnable {

    /** Prefix on every line; the whole line is one JSON object after it. */
    static final String MARKER = "[hm-load] ";

    /** {@code v} in every line. */
    static final int FORMAT_VERSION = 1;

    /** Poll period. */
    static final long PERIOD_MS = 500L;

    /** Ten minutes, then the reporter stops for good. */
    static final long MAX_RUN_MS = 600_000L;

    /** Stop looking for the manager class after this. */
    static final long SEARCH_WINDOW_MS = 60_000L;

    /** Before this the search scans the loaded classes on every tick. */
    static final long SEARCH_FAST_MS = 10_000L;

    /** After {@link #SEARCH_FAST_MS} only one scan per this interval. */
    static final long SEARCH_SLOW_EVERY_MS = 2_000L;

    /** Minecraft's reload bar, whose disappearance is the "done" signal. */
    static final String RELOAD_BAR = "Minecraft Progress";

    /** Longest message or bar label emitted. */
    static final int MAX_TEXT = 160;

    private final Instrumentation inst;
    private final Supplier<Class<?>[]> loadedClasses;
    private final PrintStream out;
    private final MemoryMXBean memory;

    private StartupProgress progress;
    private boolean searching = true;
    // far enough back that the first scan always runs, without overflowing the subtraction
    private long lastSearchMs = Long.MIN_VALUE / 2;
    private boolean sawReloadBar;

    LoadReporter(Instrumentation inst, Supplier<Class<?>[]> loadedClasses,
            PrintStream out, MemoryMXBean memory) {
        this.inst = inst;
        this.loadedClasses = loadedClasses;
        this.out = out;
        this.memory = memory;
    }

    /**
     * Kick off the reporter. Whatever this throws is swallowed: a supervision
     * feature must never be able to fail a launch.
     */
    static void start(Instrumentation inst, PrintStream out) {
        try {
            Supplier<Class<?>[]> loaded =
                    inst == null ? () -> new Class<?>[0] : inst::getAllLoadedClasses;
            Thread t = new Thread(new LoadReporter(inst, loaded, out, ManagementFactory.getMemoryMXBean()),
                    "garnonor-guard-load");
            t.setDaemon(true); // a reporter must never be the thing keeping the JVM alive
            t.start();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void run() {
        long started = System.nanoTime();
        try {
            // nanoTime is monotonic, so wall-clock changes can't skew elapsed time; for example
            // 1_500_000_000 ns elapsed becomes t = 1500.
            while (tick((System.nanoTime() - started) / 1_000_000L)) {
                Thread.sleep(PERIOD_MS);
            }
        } catch (Throwable ignored) {
            // Any failure ends the reporter quietly.
        }
    }

    /**
     * One sample: writes a line and says whether to keep polling. False at the
     * deadline, once the stream reports an error, or after the {@code done}
     * line has gone out.
     */
    boolean tick(long elapsedMs) {
        // The deadline is checked before anything is written, so no line ever carries t at or past
        // 600000.
        if (elapsedMs >= MAX_RUN_MS) {
            return false;
        }
        lookForProgress(elapsedMs);
        StartupProgress.Reading reading = readProgress();
        // A run that never gets a reading (manager not found, or reader dropped) can never send
        // done and ends only at the deadline or on a stream error.
        boolean done = reading != null && reloadFinished(reading.bars);
        // One write and one flush per line.
        MemoryUsage heap = memory.getHeapMemoryUsage();
        // US_ASCII loses nothing here: jsonString escapes every char outside printable ASCII, and
        // everything else in the line is the marker, keys, digits and booleans.
        byte[] line = formatLine(elapsedMs, heap.getUsed(), heap.getMax(), reading, done)
                .getBytes(StandardCharsets.US_ASCII);
        out.write(line, 0, line.length);
        out.flush();
        // PrintStream swallows IOExceptions, so checkError is the only sign that stdout has gone
        // away.
        return !out.checkError() && !done;
    }

    private void lookForProgress(long elapsedMs) {
        if (progress != null || !searching) {
            return;
        }
        // A scan still runs at exactly 60000 ms; only ticks strictly past the window give up.
        if (elapsedMs > SEARCH_WINDOW_MS) {
            // Give up; from here on lines carry heap numbers only.
            searching = false;
            return;
        }
        // Scanning every loaded class is costly, so after the fast phase
        // scan only once per SEARCH_SLOW_EVERY_MS.
        if (elapsedMs >= SEARCH_FAST_MS && elapsedMs - lastSearchMs < SEARCH_SLOW_EVERY_MS) {
            return;
        }
        // Recorded even when nothing is found, so misses are throttled too.
        lastSearchMs = elapsedMs;
        Class<?> manager = StartupProgress.findManager(loadedClasses.get());
        if (manager != null) {
            // searching is cleared even when this returns null, so a manager without its accessors
            // is never looked up again.
            progress = StartupProgress.of(manager, inst); // null if its accessors are missing
            searching = false;
        }
    }

    private StartupProgress.Reading readProgress() {
        if (progress == null) {
            return null;
        }
        try {
            return progress.read();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Dead end: the reflective surface moved out from under us. Fall
            // back to the heap-only line for the rest of the run.
            progress = null;
            return null;
        }
    }

    /**
     * True once Minecraft's own reload bar has gone away again after being
     * seen.
     */
    private boolean reloadFinished(List<StartupProgress.Bar> bars) {
        // Matching is on the exact label, and seeing the bar is sticky: done needs it present on
        // one tick and absent on a later one. If it never shows up, done never fires.
        for (StartupProgress.Bar bar : bars) {
            if (RELOAD_BAR.equals(bar.label)) {
                sawReloadBar = true;
                return false;
            }
        }
        return sawReloadBar;
    }

    /**
     * Builds one complete line, newline included, so it goes out in a single
     * write.
     */
    static String formatLine(
            long elapsedMs, long heapUsed, long heapMax, StartupProgress.Reading reading, boolean done) {
        // Only a capacity hint; the builder grows past it when there are several bars.
        StringBuilder sb = new StringBuilder(MAX_TEXT)
                .append(MARKER)
                .append("{\"v\":").append(FORMAT_VERSION)
                .append(",\"t\":").append(elapsedMs)
                .append(",\"heapUsed\":").append(heapUsed)
                .append(",\"heapMax\":").append(heapMax)
                .append(",\"bars\":");
        if (reading == null) {
            // No progress reader (not found, or failed).
            sb.append("null");
        } else {
            sb.append('[');
            for (int i = 0; i < reading.bars.size(); i++) {
                StartupProgress.Bar bar = reading.bars.get(i);
                if (i > 0) {
                    sb.append(',');
                }
                sb.append("{\"label\":").append(jsonString(bar.label))
                        .append(",\"current\":").append(bar.current)
                        .append(",\"total\":").append(bar.total)
                        .append('}');
            }
            sb.append(']');
        }
        sb.append(",\"message\":").append(jsonString(reading == null ? null : reading.message))
                .append(",\"done\":").append(done)
                .append("}\n");
        return sb.toString();
    }

    /**
     * A JSON string literal, or {@code null}. Cut to {@link #MAX_TEXT} chars and
     * kept to printable ASCII: every other char, control characters included,
     * becomes an escape sequence, so an embedded newline can't split the line.
     */
    static String jsonString(String s) {
        if (s == null) {
            return "null";
        }
        // The cut counts UTF-16 chars before escaping, so the output can be up to six times longer
        // than MAX_TEXT, plus the quotes.
        String v = s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
        StringBuilder sb = new StringBuilder(v.length() + 2).append('"');
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // The cut above can split a surrogate pair; an unpaired half is
            // replaced rather than escaped.
            if (Character.isHighSurrogate(c)
                    && i + 1 < v.length()
                    && Character.isLowSurrogate(v.charAt(i + 1))) {
                // A complete pair goes out as two escapes, JSON's form for a supplementary
                // character.
                hex(sb, c);
                hex(sb, v.charAt(++i));
            } else if (Character.isSurrogate(c)) {
                sb.append('?');
            } else if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                // Anything outside printable ASCII goes out as an escape.
                hex(sb, c);
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void hex(StringBuilder sb, char c) {
        String digits = Integer.toHexString(c);
        sb.append("\\u");
        for (int pad = digits.length(); pad < 4; pad++) {
            sb.append('0');
        }
        sb.append(digits);
    }
}
