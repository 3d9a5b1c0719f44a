package app.control;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The timer behind ScanWorker.schedule: once a timeout has passed it releases the worker's held
 * jobs, and the listener hears the scheduled jobs start and end.
 */
final class Scheduler {
    private static Timer timer;
    private static ScanListener listener;

    private Scheduler() {
    }

    static synchronized void init(Context context, Environment environment, ScanListener scanListener) {
        if (timer == null) {
            timer = new Timer("Scheduler", true);
        }
        listener = scanListener;
    }

    static synchronized void schedule(ScanWorker worker, long timeout) {
        ScanListener heard = listener;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                heard.onScheduledStart(worker.thread.getName());
                worker.release();
            }
        }, timeout);
    }

    static synchronized void ended(ScanWorker worker) {
        listener.onScheduledEnd(worker.thread.getName());
    }
}
