/*
 * Wraps the merged settings JSON in nested read-only objects: common, then time with its quota and
 * curfew, and applications with one control entry per app. Each level reads its flags with the opt
 * getters and takes its child objects through object(). A missing part therefore yields an empty
 * object rather than null, and the whole tree is always built. Only the per-day lookups in quota
 * and curfew can return null, when that day is absent.
 */
package com.fsecure.ms.cosmos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The merged remote settings, read from their JSON. A member that is missing reads as empty,
 * false or 0.
 */
public final class CosmosMergedValues {
    public final Common common;

    public CosmosMergedValues(JSONObject json) {
        common = new Common(object(json, "common"));
    }

    /**
     * A member that is present but not a JSON object, such as a string, also makes optJSONObject
     * return null, so it too reads as empty.
     */
    static JSONObject object(JSONObject json, String name) {
        JSONObject member = json.optJSONObject(name);
        return member != null ? member : new JSONObject();
    }

    public static final class Common {
        public final Time time;
        public final Applications applications;

        Common(JSONObject json) {
            time = new Time(object(json, "time"));
            applications = new Applications(object(json, "applications"));
        }

        public static final class Time {
            public final boolean enabled;
            public final Quota quota;
            public final Curfew curfew;

            Time(JSONObject json) {
                enabled = json.optBoolean("enabled");
                quota = new Quota(object(json, "quota"));
                curfew = new Curfew(object(json, "curfew"));
            }

            // Its days are members named by the day: "monday" and so on.
            public static final class Quota {
                public final boolean enabled;
                /**
                 * Kept whole so that getDay can look up any day name on demand, while enabled is
                 * read once here.
                 */
                private final JSONObject json;

                Quota(JSONObject json) {
                    this.json = json;
                    enabled = json.optBoolean("enabled");
                }

                /**
                 * Returns null, not an empty day, when the named day is missing or is not an
                 * object, so callers must check for null.
                 */
                public QuotaDay getDay(String name) {
                    JSONObject day = json.optJSONObject(name);
                    return day == null ? null : new QuotaDay(day);
                }

                public static final class QuotaDay {
                    public final boolean enabled;
                    // seconds
                    public final int duration;

                    QuotaDay(JSONObject json) {
                        enabled = json.optBoolean("enabled");
                        // A missing duration reads as 0 seconds, and so does one that is not a
                        // number.
                        duration = json.optInt("duration");
                    }
                }
            }

            public static final class Curfew {
                public final boolean enabled;
                private final JSONObject json;

                Curfew(JSONObject json) {
                    this.json = json;
                    enabled = json.optBoolean("enabled");
                }

                public CurfewDay getDay(String name) {
                    JSONObject day = json.optJSONObject(name);
                    return day == null ? null : new CurfewDay(day);
                }

                public static final class CurfewDay {
                    public final List<Range> ranges = new ArrayList<>();

                    CurfewDay(JSONObject json) {
                        JSONArray array = json.optJSONArray("ranges");
                        // A missing or non-array "ranges" leaves the list empty, because the null
                        // test sits in the loop condition.
                        for (int i = 0; array != null && i < array.length(); i++) {
                            ranges.add(new Range(array.optJSONObject(i)));
                        }
                    }

                    // "HH:mm" times
                    public static final class Range {
                        public final String from;
                        public final String until;

                        Range(JSONObject json) {
                            // A missing time reads as the empty string, not null.
                            from = json.optString("from");
                            until = json.optString("until");
                        }
                    }
                }
            }
        }

        public static final class Applications {
            public final Control control;

            Applications(JSONObject json) {
                control = new Control(object(json, "control"));
            }

            public static final class Control {
                public final boolean enabled;
                public final boolean allow_unknown;
                /**
                 * The LinkedHashMap keeps the apps in the order the JSON's keys are iterated.
                 */
                public final Map<String, ControlApp> map = new LinkedHashMap<>();

                Control(JSONObject json) {
                    enabled = json.optBoolean("enabled");
                    allow_unknown = json.optBoolean("allow_unknown");
                    JSONObject apps = object(json, "map");
                    // Each key under "map" becomes one entry. The key is stored as given and is
                    // not checked against the app's packageId.
                    Iterator<String> keys = apps.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A value that is not an object gives a ControlApp with a null packageId
                        // and both flags false.
                        map.put(key, new ControlApp(object(apps, key)));
                    }
                }

                public static final class ControlApp {
                    public final String packageId;
                    public final boolean allowed;
                    public final boolean time_limited;

                    ControlApp(JSONObject json) {
                        // The default of null, not "", marks a missing packageId.
                        packageId = json.optString("packageId", null);
                        allowed = json.optBoolean("allowed");
                        time_limited = json.optBoolean("time_limited");
                    }
                }
            }
        }
    }
}
