package net.garnonor.guard;

import java.io.PrintStream;
import java.lang.instrument.Instrumentation;

/**
 * Стартовая обёртка агента для Java 8. Печатает в {@code System.err}, какие функции на этой JVM не
 * установлены и какая защита установлена, после чего передаёт управление {@link Premain#premain}.
 */
public final class Java8Premain {

    static final String LOG_PREFIX = "[garnonor-guard] ";

    /** Почему на Java 8 не установлены отдельные функции; по одной строке на функцию, печатаются при каждом запуске. */
    static final String[] NOT_INSTALLED = {
            "функция «открытие закрытого пакета загрузчика (Instrumentation.redefineModule)» не установлена: Module API появился в Java 9",
            "функция «полосы экрана загрузки Forge (StartupNotificationManager)» не установлена: у Forge до 1.17 его нет, экран лаунчера получит только снимки кучи"
    };

    static final String INSTALLED = "защита «runtime-аттестация JVM-аргументов» установлена";

    private Java8Premain() {
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        // The report is printed before delegating, so it appears even if Premain.premain throws.
        report(System.err);
        Premain.premain(agentArgs, inst);
    }

    /**
     * Attaching at runtime goes through premain, so it prints the same report.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        premain(agentArgs, inst);
    }

    /** Печатает краткий итог: что не установлено и что установлено. Каждая строка помечена версией Java. */
    static void report(PrintStream out) {
        String spec = System.getProperty("java.specification.version", "?");
        // Java 8 reports "1.8", which becomes "8"; "17" stays "17", and a missing property prints
        // as "?".
        String javaVersion = spec.startsWith("1.") ? spec.substring(2) : spec;
        for (String line : NOT_INSTALLED) {
            out.println(LOG_PREFIX + "Java " + javaVersion + ": " + line);
        }
        out.println(LOG_PREFIX + "Java " + javaVersion + ": " + INSTALLED);
    }
}
