/*
 * Declares queries on features and the setting, reading and bulk application of named boolean
 * flags.
 */
package app.control;

import java.util.Map;

public interface FeatureFlags {
    boolean isAllowed(Feature feature);
    void setFlag(String name, boolean value);
    int getFlagValue(String name);
    boolean applyFlags(boolean isDefault, Map<String, Boolean> flags);
    boolean isEnabled(Feature feature);
}
