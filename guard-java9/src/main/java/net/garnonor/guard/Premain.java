package net.garnonor.guard;

import java.lang.instrument.Instrumentation;

/**
 * Точка входа агента ({@code Premain-Class}): запускает {@link LoadReporter} на {@code System.out}.
 */
public final class Premain {

    private Premain() {
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        LoadReporter.start(inst, System.out);
    }
}
