package app.control;

/**
 * Where SettingsClient's events would be logged; it logs none yet.
 */
public class EventLogger {
}
