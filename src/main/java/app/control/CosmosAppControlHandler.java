/*
 * Applies merged remote configuration values to the local app-control settings. applyValues first
 * builds seven day schedules from the time section, with quota limits and curfew ranges; if that
 * fails, nothing is written and false is returned. Otherwise it sets the lock from the time
 * section's enabled flag and stores each schedule. It then writes the per-app policies, the
 * default policy for unlisted apps and the block-new-apps and remote-enabled flags through
 * applyAppControl. The consent setting is read before any change and decides whether remote app
 * policies are used at all.
 */
package app.control;

import com.fsecure.applicationcontrol.InvalidParameterException;
import com.fsecure.ms.cosmos.CosmosMergedValues;
import com.fsecure.ms.cosmos.ICosmosValuesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CosmosAppControlHandler implements ICosmosValuesHandler {
   private final String handlerName = "AppCtrlCosmosValuesHandler";

   /**
    * Returns false when the schedules cannot be built or when the application map cannot be
    * converted; in the second case the lock flag and day schedules have already been written and
    * remain in place.
    */
   @Override
   public final boolean applyValues(CosmosMergedValues values) {
      Map<String, DaySchedule> schedules = buildDaySchedules(values.common.time);
      boolean hasConsent = AppCore.instance().appControl().getBooleanSetting(SettingKey.HAS_APP_CONTROL_CONSENT);
      boolean result;
      if(schedules != null) {
         boolean timeEnabled = values.common.time.enabled;
         AppControlSettings settings = AppCore.instance().appControl();
         settings.setLocked(timeEnabled);
         Iterator<Map.Entry<String, DaySchedule>> scheduleIterator = schedules.entrySet().iterator();

         while(scheduleIterator.hasNext()) {
            settings.setDaySchedule(scheduleIterator.next().getValue());
         }

         boolean allowUnknown;
         if(hasConsent) {
            Map<String, AppControlSettings.AppPolicy> policies = buildAppPolicies(values.common.applications);
            if(policies == null) {
               result = false;
               return result;
            }

            // allow_unknown picks the policy for apps missing from the map: true gives
            // AllowWithTimeLimits, false gives BlockAlways, and it is also stored inverted as
            // BLOCK_NEW_APPS.
            allowUnknown = values.common.applications.control.allow_unknown;
            AppControlSettings.AppPolicy defaultPolicy;
            if(allowUnknown) {
               defaultPolicy = AppControlSettings.AppPolicy.AllowWithTimeLimits;
            } else {
               defaultPolicy = AppControlSettings.AppPolicy.BlockAlways;
            }

            result = applyAppControl(values.common.applications.control.enabled, policies, defaultPolicy, allowUnknown);
         } else {
            // Without consent, remote app control is switched off and every app is allowed
            allowUnknown = false;
            HashMap<String, AppControlSettings.AppPolicy> noPolicies = new HashMap<>();
            // The literal true is the allowUnknown argument, so BLOCK_NEW_APPS is stored as false,
            // while the local allowUnknown (false) is passed as the remote-enabled flag.
            result = applyAppControl(allowUnknown, noPolicies, AppControlSettings.AppPolicy.AllowWithTimeLimits, true);
         }
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Keys are the lowercase day names used to query time.quota and time.curfew, and the numbers 1
    * to 7 run from Sunday to Saturday, matching Calendar.DAY_OF_WEEK numbering. An
    * InvalidParameterException while building any schedule or range discards the whole map, so the
    * caller gets null instead of a partly filled week.
    */
   private static Map<String, DaySchedule> buildDaySchedules(CosmosMergedValues.Common.Time time) {
      HashMap<String, DaySchedule> schedules;
      try {
         schedules = new HashMap<>(7);
         schedules.put("sunday", new DaySchedule(1));
         schedules.put("monday", new DaySchedule(2));
         schedules.put("tuesday", new DaySchedule(3));
         schedules.put("wednesday", new DaySchedule(4));
         schedules.put("thursday", new DaySchedule(5));
         schedules.put("friday", new DaySchedule(6));
         schedules.put("saturday", new DaySchedule(7));
         if(time.quota.enabled) {
            Iterator<Map.Entry<String, DaySchedule>> quotaIterator = schedules.entrySet().iterator();

            while(quotaIterator.hasNext()) {
               Map.Entry<String, DaySchedule> entry = quotaIterator.next();
               CosmosMergedValues.Common.Time.Quota.QuotaDay quotaDay = time.quota.getDay(entry.getKey());
               // Days that are missing from the quota section or switched off keep their default
               // schedule; duration is in seconds, e.g. 3600 becomes setQuotaMillis(3600000).
               if(quotaDay != null && quotaDay.enabled) {
                  DaySchedule schedule = entry.getValue();
                  schedule.setQuotaMillis(quotaDay.duration * 1000);
                  schedule.enabled = quotaDay.enabled;
               }
            }
         }

         if(time.curfew.enabled) {
            Iterator<Map.Entry<String, DaySchedule>> curfewIterator = schedules.entrySet().iterator();

            while(curfewIterator.hasNext()) {
               Map.Entry<String, DaySchedule> entry = curfewIterator.next();
               CosmosMergedValues.Common.Time.Curfew.CurfewDay curfewDay = time.curfew.getDay(entry.getKey());
               // A curfew day that is present passes its full list of ranges, which may be empty,
               // to setRanges; days with no curfew entry get no setRanges call.
               if(curfewDay != null) {
                  ArrayList<TimeRange> ranges = new ArrayList<>();
                  Iterator<CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range> rangeIterator = curfewDay.ranges.iterator();

                  while(rangeIterator.hasNext()) {
                     CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range range = rangeIterator.next();
                     ranges.add(new TimeRange(range.from, range.until));
                  }

                  entry.getValue().setRanges(ranges);
               }
            }
         }
      } catch (InvalidParameterException e) {
         schedules = null;
      }

      return schedules;
   }

   /**
    * Maps each package ID to a policy: a disallowed app gets BlockAlways only while control is
    * enabled and AllowWithTimeLimits otherwise, and an allowed app gets AllowAlways unless it is
    * time-limited. Any exception while reading the section, such as a NullPointerException from a
    * missing map, yields null.
    */
   private static Map<String, AppControlSettings.AppPolicy> buildAppPolicies(CosmosMergedValues.Common.Applications applications) {
      Map<String, AppControlSettings.AppPolicy> policies = new HashMap<>();

      try {
         Iterator<Map.Entry<String, CosmosMergedValues.Common.Applications.Control.ControlApp>> iterator =
               applications.control.map.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<String, CosmosMergedValues.Common.Applications.Control.ControlApp> entry = iterator.next();
            AppControlSettings.AppPolicy policy = AppControlSettings.AppPolicy.AllowWithTimeLimits;
            CosmosMergedValues.Common.Applications.Control.ControlApp app = entry.getValue();
            if(!app.allowed) {
               if(applications.control.enabled) {
                  policy = AppControlSettings.AppPolicy.BlockAlways;
               }
            } else if(!app.time_limited) {
               policy = AppControlSettings.AppPolicy.AllowAlways;
            }

            // Entries sharing a packageId overwrite each other, so the last one iterated wins.
            policies.put(app.packageId, policy);
         }
      } catch (Exception e) {
         policies = null;
      }

      return policies;
   }

   /**
    * The policies are written before the two flags, and the method always returns true, so
    * applyValues can only fail in the earlier building steps.
    */
   private static boolean applyAppControl(boolean remoteEnabled, Map<String, AppControlSettings.AppPolicy> policies, AppControlSettings.AppPolicy defaultPolicy, boolean allowUnknown) {
      AppControlSettings settings = AppCore.instance().appControl();
      settings.setPolicies(policies, defaultPolicy);
      settings.setBoolSetting(SettingKey.BLOCK_NEW_APPS, !allowUnknown);
      settings.setBoolSetting(SettingKey.REMOTE_APP_CONTROL_ENABLED, remoteEnabled);
      return true;
   }
}
