package app.control;

import java.util.List;

/**
 * One queued job of a worker: its row in t1 (for a DNS check, its sxid), its type and what it
 * covers.
 */
public final class ScanTask {
    final long id;
    final int type;
    final String path;
    final List<String> files;
    // recursive for a directory, ignoreSize for an update, update for a startup scan
    final boolean option;
    final boolean silent;
    // runs even while the service is paused
    final boolean force;

    ScanTask(long id, int type, String path, List<String> files, boolean option, boolean silent, boolean force) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.files = files;
        this.option = option;
        this.silent = silent;
        this.force = force;
    }
}
