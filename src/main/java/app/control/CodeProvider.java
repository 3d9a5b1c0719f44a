package app.control;

/**
 * A key that is stored under its number.
 */
public interface CodeProvider {
    int getCode();
}
