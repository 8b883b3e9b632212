package net.minecraftforge.fml.loading.progress;

/**
 * A stand-in for the mod loader's loading run, no part of the agent. Plays one bar per argument
 * {@code label:steps}, in order: the bar appears, goes up one step every 300 ms with a message for
 * each step, then goes away. After the last bar it waits 2 s and exits.
 */
public final class LoadingRun {

    private LoadingRun() {
    }

    public static void main(String[] args) throws InterruptedException {
        for (String arg : args) {
            int colon = arg.lastIndexOf(':');
            String label = arg.substring(0, colon);
            int steps = Integer.parseInt(arg.substring(colon + 1));
            StartupNotificationManager.ProgressMeter bar = StartupNotificationManager.addProgressBar(label, steps);
            for (int step = 1; step <= steps; step++) {
                Thread.sleep(300);
                bar.increment();
                StartupNotificationManager.addModMessage(label + " " + step + "/" + steps);
            }
            bar.complete();
        }
        Thread.sleep(2000);
    }
}
