package app.control;

import android.content.Context;

/**
 * Makes the core's queue over its storage.
 */
final class StorageInitTask implements Runnable {
    private final UpstreamCore core;
    private final Storage storage;

    StorageInitTask(UpstreamCore core, Storage storage, Context context) {
        this.core = core;
        this.storage = storage;
    }

    @Override
    public void run() {
        // The core's context: a call to initialize with null hands on null.
        core.queue = new UpstreamQueue(storage, "upstream", new NetworkMonitor(core.context));
    }
}
