package app.control;

public interface Reporter {
    void report(String event);
}
