package app.control;

import android.content.Context;

/**
 * Makes the core's queue over its storage.
 */
final class StorageInitTask implements Runnable {
    private final UpstreamCore core;
    private final Storage storage;
    private final Context context;

    StorageInitTask(UpstreamCore core, Storage storage, Context context) {
        this.core = core;
        this.storage = storage;
        this.context = context;
    }

    @Override
    public void run() {
        core.queue = new UpstreamQueue(storage, "upstream", new NetworkMonitor(context));
    }
}
