package app.control;

import android.os.RemoteCallbackList;

import java.util.List;

/**
 * Runs scan jobs of five types: 1 a file, 2 a directory, 3 an update of the definitions, 4 memory
 * (the apps of the running processes), 5 startup (the apps that start at boot). Unless a job is
 * silent, its progress, each harmful file and its end go to every scan callback.
 */
public final class Scanner extends ScanWorker {
    private final RemoteCallbackList<ScanCallback> callbacks;

    public Scanner(RemoteCallbackList<ScanCallback> callbacks, ServiceState state, Database db) {
        super("Scanner", state, db);
        this.callbacks = callbacks;
    }

    /**
     * Queues a job and answers its id. The flags mean, by type: option is recursive (2),
     * ignoreSize (3) or silent (4, 5); silent is silent (1); last is queue (1: the job waits its
     * turn, else it goes first), imm (4: it goes first) or update (5: the definitions are updated
     * first). Pending tasks are queued before the new job.
     */
    public long scan(int type, String path, boolean option, boolean silent, boolean last, List<ScanTask> pendingTasks) {
        if (pendingTasks != null) {
            for (ScanTask pending : pendingTasks) {
                enqueue(pending, false);
            }
            pendingTasks.clear();
        }
        boolean quiet = type == 4 || type == 5 ? option : silent;
        boolean first = type == 1 ? !last : type == 4 && last;
        boolean flag = type == 5 ? last : option;
        return enqueue(new ScanTask(db.insertJob(type, path), type, path, null, flag, quiet, false), first);
    }

    @Override
    void progress(ScanTask task, int percent) {
        if (!task.silent) {
            tell(snapshot(callbacks), c -> c.onScanProgress(task.id, percent));
        }
    }

    @Override
    void found(ScanTask task, String path, String name) {
        if (!task.silent) {
            int code = ScanService.ScanResult.INFECTED.code;
            tell(snapshot(callbacks), c -> c.onThreatFound(task.id, path, code));
        }
    }

    @Override
    void finished(ScanTask task, ScanService.ScanResult result) {
        if (!task.silent) {
            tell(snapshot(callbacks), c -> c.onScanFinished(task.id, result.code));
        }
    }
}
