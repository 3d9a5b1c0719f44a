package app.control;

import android.os.IBinder;
import android.os.RemoteCallbackList;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans single files and lists of files, deletes lists of files, and runs the scans that a flag
 * word names: bit 0x1 memory (the apps of the running processes), bit 0x2 startup (the apps that
 * start at boot). A forced flag scan runs even while the service is paused. Each deleted file is
 * reported with 1, a file that couldn't be deleted with 0.
 */
public final class ScanJob extends ScanWorker {
    static final int TYPE_DELETE = 6;

    private final RemoteCallbackList<DeleteStatusCallback> deleteCallbacks;
    private final List<DeleteStatusCallback> addedCallbacks = new CopyOnWriteArrayList<>();

    public ScanJob(ServiceState state, Database db, RemoteCallbackList<DeleteStatusCallback> deleteCallbacks) {
        super("ScanJob", state, db);
        this.deleteCallbacks = deleteCallbacks;
    }

    public void scanFile(String path, boolean silent, boolean imm) {
        enqueue(new ScanTask(db.insertJob(1, path), 1, path, null, false, silent, false), imm);
    }

    /**
     * Scans the files, or deletes them; answers the job's id, or 0 when there are no files.
     */
    public long submit(boolean scan, List<String> files) {
        if (files == null || files.isEmpty()) {
            return 0L;
        }
        int type = scan ? 1 : TYPE_DELETE;
        return enqueue(new ScanTask(db.insertJob(type, null), type, null, new ArrayList<>(files), false, false, false), false);
    }

    public void submit(long flags, boolean force) {
        if ((flags & 0x1) != 0) {
            enqueue(new ScanTask(db.insertJob(4, null), 4, null, null, false, false, force), false);
        }
        if ((flags & 0x2) != 0) {
            enqueue(new ScanTask(db.insertJob(5, null), 5, null, null, false, false, force), false);
        }
    }

    public void addDeleteCallback(DeleteStatusCallback c) {
        addedCallbacks.add(c);
    }

    public void removeDeleteCallback(DeleteStatusCallback c) {
        addedCallbacks.removeIf(added -> added.asBinder() == c.asBinder());
    }

    @Override
    void process(ScanTask task) {
        if (task.type != TYPE_DELETE) {
            super.process(task);
            return;
        }
        // A callback both registered and handed over directly is told once.
        Map<IBinder, DeleteStatusCallback> targets = new LinkedHashMap<>();
        for (DeleteStatusCallback c : snapshot(deleteCallbacks)) {
            targets.put(c.asBinder(), c);
        }
        for (DeleteStatusCallback c : addedCallbacks) {
            targets.put(c.asBinder(), c);
        }
        List<DeleteStatusCallback> callbacks = new ArrayList<>(targets.values());
        db.updateJob(task.id, Database.RUNNING, 0, null);
        for (int i = 0; i < task.files.size(); i++) {
            String path = task.files.get(i);
            int result = new File(path).delete() ? 1 : 0;
            int percent = (i + 1) * 100 / task.files.size();
            db.updateJob(task.id, Database.RUNNING, percent, null);
            tell(callbacks, c -> {
                c.onDeleteProgress(percent);
                c.onFileDeleted(path, result);
            });
        }
        db.updateJob(task.id, Database.ENDED, 100, null);
        tell(callbacks, DeleteStatusCallback::onDeleteFinished);
    }
}
