package app.control;

final class ProcessInfo {

    private ProcessInfo() {
    }

    // A process, by its id.
    static final class ProcessKey {
        final int id;

        ProcessKey(int id) {
            this.id = id;
        }
    }
}
