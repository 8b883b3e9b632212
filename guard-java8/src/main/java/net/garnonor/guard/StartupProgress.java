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
 * Чтение через рефлексию прогресс-баров и последнего сообщения экрана загрузки
 * (StartupNotificationManager в Forge и NeoForge).
 *
 * Module API затрагивается только рефлексивно, через {@link ModuleAccess}.
 */
final class StartupProgress {

    /** Имена классов менеджера экрана загрузки в Forge и NeoForge. */
    static final String[] MANAGER_CLASSES = {
            "net.minecraftforge.fml.loading.progress.StartupNotificationManager",
            "net.neoforged.fml.loading.progress.StartupNotificationManager"
    };

    /** Одна полоса прогресса: подпись, текущее значение и общее число шагов. */
    static final class Bar {
        final String label;
        final int current;
        final int total;

        Bar(final String label, final int current, final int total) {
            this.label = label;
            this.current = current;
            this.total = total;
        }
    }

    /** Один снимок прогресса и последнее сообщение загрузчика. */
    static final class Reading {
        final List<Bar> bars;
        final String message;

        Reading(final List<Bar> bars, final String message) {
            this.bars = bars;
            this.message = message;
        }
    }

    /* Статические методы менеджера, общие для Forge и NeoForge. */
    private static final String PROGRESS_METHOD = "getCurrentProgress";
    private static final String MESSAGES_METHOD = "getMessages";

    private final Class<?> manager;
    private final Instrumentation inst;
    private final Method currentProgress;
    private final Method messages;
    /** Кэш методов элементов по ключу «класс#имя». */
    private final Map<String, Method> elementMethods = new HashMap<>();

    private StartupProgress(final Class<?> manager, final Instrumentation inst)
            throws NoSuchMethodException {
        this.manager = manager;
        this.inst = inst;
        // getMethod finds only public methods; a missing one throws NoSuchMethodException, which
        // of() turns into null.
        this.currentProgress = manager.getMethod(PROGRESS_METHOD);
        this.messages = manager.getMethod(MESSAGES_METHOD);
    }

    /**
     * Возвращает класс менеджера экрана загрузки среди {@code loaded} или {@code null}. Проверяется только имя.
     */
    static Class<?> findManager(final Class<?>[] loaded) {
        for (Class<?> c : loaded) {
            final String name = c.getName();
            for (String wanted : MANAGER_CLASSES) {
                if (wanted.equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Создаёт читателя прогресса для {@code manager} либо возвращает {@code null}, если нужных методов нет
     * или при создании произошла ошибка.
     */
    static StartupProgress of(final Class<?> manager, final Instrumentation inst) {
        try {
            return new StartupProgress(manager, inst);
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Один снимок прогресса: все текущие полосы и текст первого из последних сообщений, если он есть.
     */
    Reading read() throws ReflectiveOperationException {
        final List<Bar> bars = new ArrayList<>();
        // Both manager methods are static, so the target is null; a result that is not a List
        // counts as no bars.
        for (Object meter : asList(call(currentProgress, null))) {
            if (meter == null) {
                continue;
            }
            // Method names are looked up on each element's runtime class. A null name becomes the
            // label "null", and a non-numeric value becomes 0.
            final Object name = call(element(meter, "name"), meter);
            final Object max = call(element(meter, "steps"), meter);
            final Object current = call(element(meter, "current"), meter);
            // The constructor takes current before total, although max is read first.
            bars.add(new Bar(String.valueOf(name), toInt(current), toInt(max)));
        }
        String message = null;
        // Only the first entry of the messages list is used; a null entry, message or text leaves
        // message null.
        List<?> recent = asList(call(messages, null));
        if (!recent.isEmpty() && recent.get(0) != null) {
            final Object entry = recent.get(0);
            final Object msg = call(element(entry, "message"), entry);
            if (msg != null) {
                final Object text = call(element(msg, "getText"), msg);
                message = text == null ? null : text.toString();
            }
        }
        return new Reading(bars, message);
    }

    private static List<?> asList(final Object value) {
        return value instanceof List ? (List<?>) value : Collections.<Object>emptyList();
    }

    private static int toInt(final Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Cache key example: "a.B#steps". It saves a getMethod lookup on every read for each element
     * class.
     */
    private Method element(final Object target, final String name) throws NoSuchMethodException {
        final Class<?> cls = target.getClass();
        final String key = cls.getName() + '#' + name;
        Method m = elementMethods.get(key);
        if (m == null) {
            m = cls.getMethod(name);
            elementMethods.put(key, m);
        }
        return m;
    }

    /**
     * Вызывает метод без аргументов. При {@code IllegalAccessException} пробует открыть пакет класса
     * через {@link ModuleAccess} и повторяет вызов после {@code setAccessible(true)}.
     */
    private Object call(final Method m, final Object target) throws ReflectiveOperationException {
        try {
            return m.invoke(target);
        } catch (IllegalAccessException closed) {
            if (!openPackageOf(m.getDeclaringClass())) {
                // The original exception is rethrown when the package cannot be opened.
                throw closed;
            }
            m.setAccessible(true);
            return m.invoke(target);
        }
    }

    /** Открывает пакет {@code target} для этого класса. Возвращает false без Instrumentation, без Module API
     *  или если открыть не удалось. */
    private boolean openPackageOf(final Class<?> target) {
        if (inst == null || !ModuleAccess.AVAILABLE) {
            return false;
        }
        try {
            return ModuleAccess.open(inst, target, StartupProgress.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    String managerName() {
        return manager.getName();
    }

    /**
     * Доступ к Module API только через рефлексию, чтобы класс загружался и на Java 8.
     */
    static final class ModuleAccess {

        /** Есть ли Module API (проверяется наличие класса {@code java.lang.Module}). */
        static final boolean AVAILABLE = moduleApiPresent();

        private ModuleAccess() {
        }

        /**
         * Only the name is probed, so this class loads on Java 8 without linking java.lang.Module.
         */
        private static boolean moduleApiPresent() {
            try {
                Class.forName("java.lang.Module");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        /** Открывает и экспортирует пакет {@code target} модулю {@code self} через
         *  {@code Instrumentation.redefineModule}. Возвращает true при успехе и false, если модуль
         *  {@code target} безымянный или не может быть изменён. */
        static boolean open(final Instrumentation inst, final Class<?> target,
                final Class<?> self) throws ReflectiveOperationException {
            final Class<?> moduleClass = Class.forName("java.lang.Module");
            final Object targetModule = Class.class.getMethod("getModule").invoke(target);
            final boolean named = (Boolean) moduleClass.getMethod("isNamed").invoke(targetModule);
            final Method modifiable = Instrumentation.class
                    .getMethod("isModifiableModule", moduleClass);
            // An unnamed module already opens all of its packages, so there is nothing to
            // redefine.
            if (!named || !(Boolean) modifiable.invoke(inst, targetModule)) {
                return false;
            }
            final Object selfModule = Class.class.getMethod("getModule").invoke(self);
            // getPackageName exists only from Java 9, so it is called reflectively like the rest
            // of this class.
            final String pkg = (String) Class.class.getMethod("getPackageName").invoke(target);
            // Set<Object> is used because Module cannot be named in source that must load on Java
            // 8.
            final Map<String, Set<Object>> toSelf = Collections.singletonMap(pkg, Collections.singleton(selfModule));
            // Arguments are reads, exports, opens, uses and provides. Passing the same map as
            // exports and opens makes the package both linkable and open to setAccessible from
            // self.
            Instrumentation.class
                    .getMethod("redefineModule", moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class)
                    .invoke(inst, targetModule,
                            Collections.emptySet(),
                            toSelf, toSelf,
                            Collections.emptySet(),
                            Collections.emptyMap());
            return true;
        }
    }

}
