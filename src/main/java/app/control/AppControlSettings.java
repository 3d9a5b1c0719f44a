/*
 * Declares the settings contract that the app-control code reads and writes: per-app policies and
 * quotas, weekly day schedules with curfew ranges, typed settings keyed by SettingKey, and
 * listeners for the enabled state. Callers in this document replace the policy map through
 * setPolicies, push one DaySchedule per weekday and set boolean flags such as BLOCK_NEW_APPS. The
 * nested AppPolicy enum turns stored integer codes back into policies.
 */
package app.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AppControlSettings {

   void reset();

   int getUsageSeconds();

   boolean isCurfewActive();

   int getUsedMinutes(Calendar calendar);

   Set<String> getPackageIds();

   void addPackage(String packageName);

   void setDaySchedule(DaySchedule schedule);

   boolean applyFilter(Feature feature);

   boolean setCurfewEnabled(boolean enabled);

   int getQuotaLimit();

   int getIntSetting(SettingKey key);

   Date getLastLaunch(String packageName);

   List<String> getAllowedPackages();

   void setPolicy(String packageName, AppControlSettings.AppPolicy policy);

   void setIntSetting(SettingKey key, int value);

   void setBoolSetting(SettingKey key, boolean value);

   void setEnabled(boolean enabled);

   boolean matchesSettings(Feature<SettingKey> feature);

   boolean isPendingSync();

   int getPackageQuota(String packageName);

   int getCurfewMinutes(Calendar calendar);

   int countByPolicy(AppControlSettings.AppPolicy policy);

   AppControlSettings.AppPolicy resolvePolicy(String packageName, String category);

   void save();

   void setQuotaMinutes(int minutes);

   void setLastLaunch(String packageName, Date date);

   void addEnabledListener(EnabledListener listener);

   void setLocked(boolean locked);

   ArrayList<String> listPackages(boolean flag);

   List<PackageInfo> getInstalledPackages();

   DaySchedule getDaySchedule(int day);

   void setPolicies(Map<String, AppControlSettings.AppPolicy> policies, AppControlSettings.AppPolicy defaultPolicy);

   boolean hasUsageAccess(Context context);

   boolean isAllowed(String packageName);

   int getCount();

   Set<String> getBlockedPackages();

   void removePackage(String packageName);

   void setPackageQuota(String packageName, int quota);

   void setSettings(Map<SettingKey, Object> settings);

   void removeEnabledListener(EnabledListener listener);

   void setAlertsEnabled(boolean enabled);

   boolean isCurfewAt(Calendar calendar);

   boolean getBooleanSetting(SettingKey key);

   boolean isSynced();

   boolean isRunning();

   boolean isActive();

   /**
    * Each policy carries an integer code for storage; BasedOnCategory's code of -1 sits apart from
    * the non-negative codes of the other three.
    */
   public static enum AppPolicy {
      BasedOnCategory(-1),
      BlockAlways(0),
      AllowAlways(1),
      AllowWithTimeLimits(2);

      /**
       * Filled once by the static block from values(); the four codes are distinct, so each policy
       * gets its own entry.
       */
      private static final SparseArray<AppControlSettings.AppPolicy> byCode = new SparseArray<>();
      final int code;

      static {
         for(AppControlSettings.AppPolicy policy : values()) {
            byCode.put(policy.code, policy);
         }

      }

      private AppPolicy(int code) {
         this.code = code;
      }

      /**
       * Unknown codes fall back to BasedOnCategory instead of returning null, e.g. fromCode(5)
       * gives BasedOnCategory and fromCode(0) gives BlockAlways.
       */
      public static AppControlSettings.AppPolicy fromCode(int code) {
         AppControlSettings.AppPolicy policy = byCode.get(code);
         if(policy == null) {
            policy = BasedOnCategory;
         }

         return policy;
      }
   }

}
