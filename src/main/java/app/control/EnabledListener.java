/*
 * Callback for changes to the app-control enabled state.
 */
package app.control;

public interface EnabledListener {
   void onEnabledChanged(boolean enabled);
}
