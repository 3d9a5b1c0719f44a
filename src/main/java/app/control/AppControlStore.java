/*
 * Stores the parental app-control settings in one private SharedPreferences file, under keys made
 * of a prefix plus a package name, day number, setting name or calendar day. Package ids live in a
 * single string set, and each package may also have policy_, quota_ and launch_ keys. A package's
 * policy comes from its own policy_ key, then from default_policy, then from AllowWithTimeLimits.
 * Day schedules are stored as JSON per weekday. Curfew checks combine the curfew_enabled flag with
 * that day's ranges, and setEnabled writes the flag and then calls each registered listener.
 */
package app.control;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.fsecure.applicationcontrol.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-control settings in the app's "app_control" preferences. The package list holds the
 * apps under control; a package without a policy of its own has the default policy. save marks
 * the settings as waiting to be synced.
 */
final class AppControlStore implements AppControlSettings {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write, so a listener may add or remove listeners while setEnabled is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<EnabledListener> enabledListeners = new CopyOnWriteArrayList<>();

    AppControlStore(Context context) {
        this.context = context;
        // Every key this class uses lives in this one file, so reset wipes packages, policies,
        // schedules and the pending_sync flag together.
        prefs = context.getSharedPreferences("app_control", Context.MODE_PRIVATE);
    }

    @Override
    public void reset() {
        // Uses apply, so the clear reaches disk later; reads made right after it already see the
        // emptied values.
        prefs.edit().clear().apply();
    }

    @Override
    public int getUsageSeconds() {
        return prefs.getInt("usage_seconds", 0);
    }

    @Override
    public boolean isCurfewActive() {
        return isCurfewAt(Calendar.getInstance());
    }

    @Override
    public int getUsedMinutes(Calendar calendar) {
        // The key is one per calendar day, for example used_minutes_<year>_34 for day 34 of the
        // calendar's year. An unknown day reads as 0.
        return prefs.getInt("used_minutes_" + calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR), 0);
    }

    @Override
    public Set<String> getPackageIds() {
        // The set the platform returns must not be changed, so it is copied here; addPackage and
        // removePackage edit the copy and write it back.
        return new HashSet<>(prefs.getStringSet("packages", new HashSet<>()));
    }

    @Override
    public void addPackage(String packageName) {
        // Adding an id that is already present leaves the set unchanged, because it is a set.
        Set<String> packages = getPackageIds();
        packages.add(packageName);
        prefs.edit().putStringSet("packages", packages).apply();
    }

    @Override
    public void removePackage(String packageName) {
        Set<String> packages = getPackageIds();
        packages.remove(packageName);
        // Drops the package's policy, quota and last-launch keys in the same edit, so a package
        // added again later starts with the default policy.
        prefs.edit().putStringSet("packages", packages).remove("policy_" + packageName)
                .remove("quota_" + packageName).remove("launch_" + packageName).apply();
    }

    @Override
    public void setDaySchedule(DaySchedule schedule) {
        try {
            // Each range becomes a two-item array [from, until]; getDaySchedule reads them back by
            // position 0 and 1 as strings.
            JSONArray ranges = new JSONArray();
            for (TimeRange range : schedule.getRanges()) {
                ranges.put(new JSONArray().put(range.from).put(range.until));
            }
            JSONObject json = new JSONObject().put("enabled", schedule.enabled)
                    .put("quota", schedule.getQuotaMillis()).put("ranges", ranges);
            prefs.edit().putString("day_" + schedule.day, json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // A day never set has no quota and no curfew; null for a day out of 1 to 7.
    @Override
    public DaySchedule getDaySchedule(int day) {
        try {
            DaySchedule schedule = new DaySchedule(day);
            // A day never written parses as an empty object, so enabled reads false, quota reads 0
            // and ranges is absent.
            JSONObject json = new JSONObject(prefs.getString("day_" + day, "{}"));
            schedule.enabled = json.optBoolean("enabled");
            schedule.setQuotaMillis(json.optLong("quota"));
            List<TimeRange> ranges = new ArrayList<>();
            JSONArray array = json.optJSONArray("ranges");
            // The null check covers schedules stored without a ranges array; they get an empty
            // list.
            for (int i = 0; array != null && i < array.length(); i++) {
                ranges.add(new TimeRange(array.getJSONArray(i).getString(0), array.getJSONArray(i).getString(1)));
            }
            schedule.setRanges(ranges);
            return schedule;
        } catch (InvalidParameterException | JSONException e) {
            return null;
        }
    }

    // The build's flags for the feature.
    @Override
    public boolean applyFilter(Feature feature) {
        return context.getResources().getBoolean(feature.flagResId)
                || context.getResources().getBoolean(feature.altFlagResId);
    }

    @Override
    public boolean matchesSettings(Feature<SettingKey> feature) {
        return getBooleanSetting(feature.setting);
    }

    @Override
    public boolean setCurfewEnabled(boolean enabled) {
        // Uses commit rather than apply, so the caller learns whether the write reached disk.
        return prefs.edit().putBoolean("curfew_enabled", enabled).commit();
    }

    @Override
    public void setQuotaMinutes(int minutes) {
        prefs.edit().putInt("quota_minutes", minutes).apply();
    }

    @Override
    public int getQuotaLimit() {
        return prefs.getInt("quota_minutes", 0);
    }

    @Override
    public int getIntSetting(SettingKey key) {
        // Int and boolean settings use separate prefixes, so one SettingKey can hold both kinds
        // without clashing.
        return prefs.getInt("int_" + key.name(), 0);
    }

    @Override
    public void setIntSetting(SettingKey key, int value) {
        prefs.edit().putInt("int_" + key.name(), value).apply();
    }

    @Override
    public boolean getBooleanSetting(SettingKey key) {
        return prefs.getBoolean("bool_" + key.name(), false);
    }

    @Override
    public void setBoolSetting(SettingKey key, boolean value) {
        prefs.edit().putBoolean("bool_" + key.name(), value).apply();
    }

    // Integers and booleans; other values have no setting to go to.
    @Override
    public void setSettings(Map<SettingKey, Object> settings) {
        for (Map.Entry<SettingKey, Object> setting : settings.entrySet()) {
            if (setting.getValue() instanceof Integer) {
                setIntSetting(setting.getKey(), (Integer) setting.getValue());
            } else if (setting.getValue() instanceof Boolean) {
                setBoolSetting(setting.getKey(), (Boolean) setting.getValue());
            }
        }
    }

    @Override
    public Date getLastLaunch(String packageName) {
        // -1 marks "never launched", so a stored time of exactly -1 also reads as null.
        long time = prefs.getLong("launch_" + packageName, -1L);
        return time == -1L ? null : new Date(time);
    }

    @Override
    public void setLastLaunch(String packageName, Date date) {
        prefs.edit().putLong("launch_" + packageName, date.getTime()).apply();
    }

    @Override
    public void setPolicy(String packageName, AppPolicy policy) {
        prefs.edit().putInt("policy_" + packageName, policy.code).apply();
    }

    // Replaces every package's own policy.
    @Override
    public void setPolicies(Map<String, AppPolicy> policies, AppPolicy defaultPolicy) {
        // One editor takes both the removals and the new values, so they land in a single apply. A
        // package that keeps a policy in the new map ends with its new code.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("policy_")) {
                editor.remove(key);
            }
        }
        for (Map.Entry<String, AppPolicy> policy : policies.entrySet()) {
            editor.putInt("policy_" + policy.getKey(), policy.getValue().code);
        }
        // The default policy applies to every package left without its own policy_ key, including
        // those just cleared above.
        editor.putInt("default_policy", defaultPolicy.code).apply();
    }

    @Override
    public AppPolicy resolvePolicy(String packageName, String category) {
        // Example: with no policy_ key for a package and no default_policy key, the package
        // resolves to AllowWithTimeLimits.code. The category argument plays no part in the lookup.
        int code = prefs.getInt("policy_" + packageName, prefs.getInt("default_policy", AppPolicy.AllowWithTimeLimits.code));
        return AppPolicy.fromCode(code);
    }

    @Override
    public boolean isAllowed(String packageName) {
        // Only BlockAlways counts as not allowed, so every other policy, including time-limited
        // ones, counts as allowed here.
        return resolvePolicy(packageName, null) != AppPolicy.BlockAlways;
    }

    @Override
    public List<String> getAllowedPackages() {
        return listPackages(true);
    }

    @Override
    public Set<String> getBlockedPackages() {
        // This is the package set minus the allowed list, which leaves exactly the packages that
        // resolve to BlockAlways.
        Set<String> blocked = getPackageIds();
        blocked.removeAll(listPackages(true));
        return blocked;
    }

    @Override
    public ArrayList<String> listPackages(boolean allowedOnly) {
        ArrayList<String> packages = new ArrayList<>();
        for (String packageName : getPackageIds()) {
            // With allowedOnly false, every stored id is returned in the set's iteration order.
            if (!allowedOnly || isAllowed(packageName)) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    @Override
    public int countByPolicy(AppPolicy policy) {
        int count = 0;
        for (String packageName : getPackageIds()) {
            // Packages are resolved through the default, so those without their own policy count
            // toward whatever default_policy maps to.
            count += resolvePolicy(packageName, null) == policy ? 1 : 0;
        }
        return count;
    }

    @Override
    public int getCount() {
        return getPackageIds().size();
    }

    @Override
    public int getPackageQuota(String packageName) {
        return prefs.getInt("quota_" + packageName, 0);
    }

    @Override
    public void setPackageQuota(String packageName, int quota) {
        prefs.edit().putInt("quota_" + packageName, quota).apply();
    }

    // The curfew minutes of the calendar's day.
    @Override
    public int getCurfewMinutes(Calendar calendar) {
        int minutes = 0;
        for (TimeRange range : getDaySchedule(calendar.get(Calendar.DAY_OF_WEEK)).getRanges()) {
            minutes += range.minutes();
        }
        return minutes;
    }

    @Override
    public boolean isCurfewAt(Calendar calendar) {
        if (!prefs.getBoolean("curfew_enabled", false)) {
            return false;
        }
        // Minutes since midnight; for example, 21:30 gives 21*60+30 = 1290. The weekday is
        // Calendar's DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday).
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (TimeRange range : getDaySchedule(calendar.get(Calendar.DAY_OF_WEEK)).getRanges()) {
            if (range.contains(minute)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void save() {
        // Uses commit, so the pending flag is on disk before save returns. isPendingSync and
        // isSynced read this flag.
        prefs.edit().putBoolean("pending_sync", true).commit();
    }

    @Override
    public boolean isPendingSync() {
        return prefs.getBoolean("pending_sync", false);
    }

    @Override
    public boolean isSynced() {
        return !isPendingSync();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The new value is applied before the listeners run, so a listener that calls isActive
        // already sees it.
        prefs.edit().putBoolean("enabled", enabled).apply();
        // Listeners run on the caller's thread in the order they were added.
        for (EnabledListener listener : enabledListeners) {
            listener.onEnabledChanged(enabled);
        }
    }

    @Override
    public boolean isActive() {
        return prefs.getBoolean("enabled", false);
    }

    // Enabled, with the lock on.
    @Override
    public boolean isRunning() {
        return isActive() && prefs.getBoolean("locked", false);
    }

    @Override
    public void addEnabledListener(EnabledListener listener) {
        enabledListeners.add(listener);
    }

    @Override
    public void removeEnabledListener(EnabledListener listener) {
        enabledListeners.remove(listener);
    }

    @Override
    public void setLocked(boolean locked) {
        prefs.edit().putBoolean("locked", locked).apply();
    }

    @Override
    public void setAlertsEnabled(boolean enabled) {
        prefs.edit().putBoolean("alerts_enabled", enabled).apply();
    }

    @Override
    public List<PackageInfo> getInstalledPackages() {
        return context.getPackageManager().getInstalledPackages(0);
    }

    @Override
    public boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts, so a default or errored mode reads as having no usage access.
        // The check uses the context passed in, not the stored one.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
