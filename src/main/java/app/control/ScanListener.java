package app.control;

/**
 * Hears the scheduled scans start and end, and writes them to the engine's log.
 */
final class ScanListener {

    void onScheduledStart(String worker) {
        ScanLog.log("Scheduler", "Scheduled scan started on " + worker);
    }

    void onScheduledEnd(String worker) {
        ScanLog.log("Scheduler", "Scheduled scan ended on " + worker);
    }
}
