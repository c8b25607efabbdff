import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM as the host starts it (headless, records in memory, the test's own
 * class loader), and puts probe screens on its stack.
 */
final class Host {
    private static boolean started;

    static synchronized MainCanvas boot() throws Exception {
        if (!started) {
            // Only the first call starts the game; started is set after main returns, under the
            // class lock, so concurrent boots cannot start it twice.
            Headless.main(new String[]{"--appclassloader", "system", "ZooMIDlet"});
            started = true;
        }
        // Every call waits, even after the first, until the canvas exists and shows a Transition.
        waitFor(() -> ZooMIDlet.canvas != null && ZooMIDlet.canvas.currentItem instanceof Transition);
        return ZooMIDlet.canvas;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Throwing AssertionError fails the calling test after 30 seconds instead of
                // hanging it.
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Pushes a probe with the given soft key commands and waits until frames have been painted
     * with its keys, so that no later command is pruned as a stale one.
     */
    static Probe push(int left, int right) throws InterruptedException {
        Probe probe = new Probe();
        probe.leftCommand = left;
        probe.rightCommand = right;
        ZooMIDlet.canvas.addItem(probe);
        // Waits for at least three updates.
        waitFor(() -> probe.ticks > 2);
        return probe;
    }

    /**
     * A screen that records what reaches it and runs tasks on the game's thread at its ticks, as
     * the game's own screens call dialogs from there.
     */
    static final class Probe extends Widget {
        final Vector<String> received = new Vector<String>();

        volatile int ticks;

        volatile FutureTask<?> task;

        volatile boolean broken;

        public void renderContent(Painter painter) {
            if (broken) {
                throw new IllegalStateException("broken frame");
            }
        }

        public void onCommand(int command) {
            received.add("command " + command);
        }

        public void onKeyPressed(int key) {
            received.add("key " + key);
        }

        public void update() {
            ticks++;
            FutureTask<?> next = task;
            // Cleared before running, so each task runs at most once.
            task = null;
            if (next != null) {
                next.run();
            }
        }

        <T> FutureTask<T> run(Callable<T> work) {
            FutureTask<T> next = new FutureTask<T>(work);
            // Holds one pending task; a second call before the next tick replaces the first, which
            // then never completes.
            task = next;
            return next;
        }
    }
}
