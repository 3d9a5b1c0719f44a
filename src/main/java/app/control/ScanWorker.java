package app.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.fsecure.ufo.engine.DetectionEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The base of the engine's workers: one thread that takes queued jobs in turn. A job queued as
 * immediate goes before the others. While the service is paused the worker waits before its next
 * job, and schedule holds the queue until its timeout has passed.
 */
public abstract class ScanWorker implements Runnable {
    private static DetectionEngine engine;

    public final Thread thread;
    final ServiceState state;
    final Database db;
    private final LinkedList<ScanTask> queue = new LinkedList<>();
    private volatile boolean stopped;
    private boolean busy;
    private boolean held;
    private boolean scheduled;

    ScanWorker(String name, ServiceState state, Database db) {
        this.state = state;
        this.db = db;
        thread = new Thread(this, name);
    }

    final long enqueue(ScanTask task, boolean imm) {
        synchronized (queue) {
            if (imm) {
                queue.addFirst(task);
            } else {
                queue.addLast(task);
            }
            queue.notifyAll();
        }
        return task.id;
    }

    public void stop() {
        stopped = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public boolean isIdle() {
        synchronized (queue) {
            return !busy && queue.isEmpty();
        }
    }

    public int queueSize() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public void schedule(long timeout) {
        synchronized (queue) {
            held = true;
        }
        Scheduler.schedule(this, timeout);
    }

    void release() {
        synchronized (queue) {
            held = false;
            scheduled = true;
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                ScanTask task = next();
                if (task != null) {
                    try {
                        process(task);
                    } finally {
                        synchronized (queue) {
                            busy = false;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Woken to look at stopped again.
            }
        }
    }

    // Null when there is nothing to take yet; the caller comes back.
    private ScanTask next() throws InterruptedException {
        synchronized (queue) {
            if (scheduled && queue.isEmpty()) {
                scheduled = false;
                Scheduler.ended(this);
            }
            if (stopped || held || queue.isEmpty()) {
                queue.wait();
                return null;
            }
            // setPaused doesn't wake the workers, so a paused one looks again shortly.
            ScanService service = state.base.service;
            if (!queue.getFirst().force && service != null && service.isPaused()) {
                queue.wait(100);
                return null;
            }
            busy = true;
            return queue.removeFirst();
        }
    }

    /**
     * Runs a scan job: an update of the definitions (type 3), or a scan of the files the job
     * covers, with its progress and result kept in t1.
     */
    void process(ScanTask task) {
        db.updateJob(task.id, Database.RUNNING, 0, null);
        ScanService.ScanResult result = ScanService.ScanResult.CLEAN;
        if (task.type == 3) {
            engine().update(task.option);
        } else {
            if (task.type == 5 && task.option) {
                engine().update(false);
            }
            List<File> files = filesOf(task);
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                try {
                    String name = engine().scan(file);
                    if (name != null) {
                        result = ScanService.ScanResult.INFECTED;
                        found(task, file.getPath(), name);
                    }
                } catch (IOException e) {
                    if (result == ScanService.ScanResult.CLEAN) {
                        result = ScanService.ScanResult.ERROR;
                    }
                }
                int percent = (i + 1) * 100 / files.size();
                db.updateJob(task.id, Database.RUNNING, percent, null);
                progress(task, percent);
            }
        }
        db.updateJob(task.id, Database.ENDED, 100, result);
        ScanService.updateLastRun();
        finished(task, result);
    }

    void progress(ScanTask task, int percent) {
    }

    void found(ScanTask task, String path, String name) {
        if (!task.silent) {
            ScanLog.log("Ultralight", "Infected: " + path + " (" + name + ")");
        }
    }

    void finished(ScanTask task, ScanService.ScanResult result) {
    }

    // One engine for all workers, so an update reaches every scanner.
    final DetectionEngine engine() {
        File definitions = new File(state.context.getFilesDir(), "definitions.txt");
        synchronized (ScanWorker.class) {
            if (engine == null || !engine.definitions.equals(definitions)) {
                engine = new DetectionEngine(definitions);
            }
            return engine;
        }
    }

    // Its file list, the file or directory at its path, or for types 4 and 5 the apps' packages.
    private List<File> filesOf(ScanTask task) {
        List<File> files = new ArrayList<>();
        if (task.files != null) {
            for (String path : task.files) {
                files.add(new File(path));
            }
        } else if (task.type == 4 || task.type == 5) {
            PackageManager pm = state.context.getPackageManager();
            for (String packageName : packagesOf(task.type)) {
                try {
                    String apk = pm.getApplicationInfo(packageName, 0).sourceDir;
                    if (apk != null) {
                        files.add(new File(apk));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Removed since it was listed.
                }
            }
        } else {
            list(new File(task.path), task.option, files);
        }
        return files;
    }

    // Memory: the packages of the running processes. Startup: those that receive BOOT_COMPLETED.
    private Set<String> packagesOf(int type) {
        Set<String> packages = new LinkedHashSet<>();
        if (type == 4) {
            ActivityManager am = (ActivityManager) state.context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pkgList != null) {
                        packages.addAll(Arrays.asList(process.pkgList));
                    }
                }
            }
        } else {
            Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
            for (ResolveInfo info : state.context.getPackageManager().queryBroadcastReceivers(boot, 0)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return packages;
    }

    private static void list(File file, boolean recursive, List<File> into) {
        File[] children = file.listFiles();
        if (children == null) {
            into.add(file);
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (!child.isDirectory()) {
                into.add(child);
            } else if (recursive) {
                list(child, true, into);
            }
        }
    }

    interface Call<T> {
        void on(T callback) throws RemoteException;
    }

    static <T extends IInterface> List<T> snapshot(RemoteCallbackList<T> callbacks) {
        List<T> items = new ArrayList<>();
        // Only one broadcast may be open on a list at a time, and each worker has its own thread.
        synchronized (callbacks) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                items.add(callbacks.getBroadcastItem(i));
            }
            callbacks.finishBroadcast();
        }
        return items;
    }

    static <T> void tell(List<T> callbacks, Call<T> call) {
        for (T callback : callbacks) {
            try {
                call.on(callback);
            } catch (RemoteException e) {
                // A client that is gone misses the call; its list drops it.
            }
        }
    }
}
