package net.minecraftforge.fml.loading.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the mod loader's loading screen, no part of the agent: the bars now on screen and
 * the messages posted, written from the agent's own calls. Safe to read from another thread.
 */
public final class StartupNotificationManager {

    private static final List<ProgressMeter> BARS = new CopyOnWriteArrayList<>();
    private static final List<AgedMessage> MESSAGES = new CopyOnWriteArrayList<>();

    private StartupNotificationManager() {
    }

    /** The bars now on screen, in the order they appeared. */
    public static List<ProgressMeter> getCurrentProgress() {
        return new ArrayList<>(BARS);
    }

    /** The messages posted so far, newest first. */
    public static List<AgedMessage> getMessages() {
        return new ArrayList<>(MESSAGES);
    }

    /** Puts a new bar on screen at step 0. */
    public static ProgressMeter addProgressBar(String name, int steps) {
        ProgressMeter bar = new ProgressMeter(name, steps);
        BARS.add(bar);
        return bar;
    }

    /** Posts a message; it becomes the newest. */
    public static void addModMessage(String text) {
        MESSAGES.add(0, new AgedMessage(new Message(text)));
    }

    /** One bar on screen. */
    public static final class ProgressMeter {
        private final String name;
        private final int steps;
        private volatile int current;

        private ProgressMeter(String name, int steps) {
            this.name = name;
            this.steps = steps;
        }

        public String name() {
            return name;
        }

        public int steps() {
            return steps;
        }

        public int current() {
            return current;
        }

        public void increment() {
            current++;
        }

        /** Takes the bar off screen. */
        public void complete() {
            BARS.remove(this);
        }
    }

    /** One posted message. */
    public static final class AgedMessage {
        private final Message message;

        private AgedMessage(Message message) {
            this.message = message;
        }

        public Message message() {
            return message;
        }
    }

    /** A message's text. */
    public static final class Message {
        private final String text;

        private Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
