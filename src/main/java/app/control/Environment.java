package app.control;

/**
 * The device the scheduler runs on; the scheduler reads nothing of it yet.
 */
final class Environment {
    private static final Environment INSTANCE = new Environment();

    private Environment() {
    }

    static Environment get() {
        return INSTANCE;
    }
}
