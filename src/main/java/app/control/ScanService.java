/*
 * Binder service implementation that owns the scanning workers and routes client requests to them.
 * The public constructor stores the context statically and creates shared ServiceState and three
 * callback lists. It then builds three path scanners, one more scanner for directory, database,
 * memory and startup requests, and a DNS checker. Finally it rewrites leftover job rows in the
 * database and starts every worker thread. File-list and flag requests go to a ScanJob that is
 * created on first use under the object lock. Most request methods first require stored
 * credentials through ensureCredentials.
 */
package app.control;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.fsecure.ufo.ScannerModuleInfo;
import com.fsecure.ufo.SettingException;
import com.fsecure.ufo.UltraLightServiceBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ScanService extends ScannerServiceBase.Stub {

  /**
   * Static and set by the public constructor, so getContext returns null until a service has been
   * built and afterwards returns the latest one's context.
   */
  private static Context appContext;

  public static boolean debugEnabled = false;
  public boolean paused = false;
  /**
   * Monitor shared by setPaused and isPaused so the flag is written and read under the same lock.
   */
  public Object pauseLock = new Object();
  private Settings settings = null;
  public List<ScanTask> pendingTasks;
  Scanner[] scanners;
  public Scanner cloudScanner;
  DnsChecker dnsChecker;
  ScanJob scanJob;
  public RemoteCallbackList<ScanCallback> scanCallbacks;
  public RemoteCallbackList<DeleteStatusCallback> deleteCallbacks;
  public RemoteCallbackList<DnsCheckStatusCallback> dnsCallbacks;
  public final ServiceState state;

  /**
   * No threads start here; state stays null, the settings and callback lists stay unset, and
   * scanners holds one null slot.
   */
  protected ScanService() {
    state = null;
    scanners = new Scanner[1];
    scanners[0] = null;
    cloudScanner = null;
    dnsChecker = null;
  }

  public ScanService(Context context, UltraLightServiceBase base) {
    // Assigned before initialize runs, because initialize reads appContext for Scheduler and
    // Database.
    appContext = context;
    state = new ServiceState(context, base);
    initialize();
  }

  public static Context getContext() {
    return appContext;
  }

  private void initialize() {
    Scheduler.init(appContext, Environment.get(), new ScanListener());

    settings = Settings.getInstance();
    scanCallbacks = new RemoteCallbackList<>();
    deleteCallbacks = new RemoteCallbackList<>();
    dnsCallbacks = new RemoteCallbackList<>();

    // The three path scanners and cloudScanner share scanCallbacks, state and the database
    // instance; scanPath balances its work across these three only.
    scanners = new Scanner[3];

    int i = 0;
    for (; i < scanners.length; i++) {
      scanners[i] = new Scanner(scanCallbacks, state, Database.getInstance(appContext));
    }
    cloudScanner = new Scanner(scanCallbacks, state, Database.getInstance(appContext));

    dnsChecker = new DnsChecker(state, Database.getInstance(appContext), dnsCallbacks);

    Database db = Database.getInstance(appContext);

    ContentValues val = new ContentValues();
    val.put("c2", Integer.valueOf(3));
    val.put("c5", Integer.valueOf(100));

    // Rows of t1 with c2 equal to 0 or 1 get c2 = 3 and c5 = 100. count is the number of rows
    // changed, and the log message treats them as jobs left unfinished by an earlier run; for
    // example, 2 rows logs "2 jobs were not completed properly...".
    int count = db.db.update("t1", val, "c2 = 1 OR c2 = 0", null);
    if (count > 0) {
      db.updateJobs(db.jobs, -1L);
      String msg = String.format(Locale.US,
          "%d jobs were not completed properly last time service was running.", count);
      if (msg != null) {
        ScanLog.log("Ultralight", msg);
      }
    }
    List<ScanTask> tasks = new ArrayList<>();

    if (tasks.size() > 0) {
      pendingTasks = tasks;
      i = pendingTasks.size();
    } else {
      pendingTasks = null;
    }
    scanJob = null;

    // Threads start only at the end of initialization, after the scanners, cloudScanner and
    // dnsChecker fields are all assigned.
    for (ScanWorker worker : scanners) {
      worker.thread.start();
    }
    cloudScanner.thread.start();
    dnsChecker.thread.start();
  }

  /**
   * Synchronized, like the other ScanJob entry points, so concurrent callers share one lazily
   * created ScanJob instead of each creating and starting its own.
   */
  public final synchronized void scanFile(String path, boolean silent, boolean imm) {
    if (scanJob == null) {
      scanJob = new ScanJob(state, Database.getInstance(appContext), deleteCallbacks);
      scanJob.thread.start();
    }
    this.scanJob.scanFile(path, silent, imm);
  }

  @Override
  public final synchronized boolean cancelFiles(List<String> files) {
    // A null or empty list returns false before any ScanJob is created.
    if (files == null || files.isEmpty()) {
      return false;
    }
    if (scanJob == null) {
      scanJob = new ScanJob(state, Database.getInstance(appContext), deleteCallbacks);
      scanJob.thread.start();
    }
    // The request counts as accepted only when submit returns a positive value; this passes false
    // where scanFiles passes true.
    return scanJob.submit(false, files) > 0L;
  }

  @Override
  public final synchronized boolean scanFiles(List<String> files) {
    boolean ret = true;
    if (scanJob == null) {
      scanJob = new ScanJob(state, Database.getInstance(appContext), deleteCallbacks);
      scanJob.thread.start();
    }
    // Unlike cancelFiles, a null or empty list is passed on to submit; a return of 0 or less gives
    // false, anything else gives true.
    return scanJob.submit(true, files) <= 0L ? false : ret;
  }

  @Override
  public final long scanPath(String path) {
    // The binder entry checks credentials, then scans non-silently without queueing; the
    // three-argument overload skips the check.
    ensureCredentials();
    return scanPath(path, false, false);
  }

  public final long scanPath(String path, boolean silent, boolean queue) {
    if (path != null) {
      int pendingCount = Integer.MAX_VALUE;
      int index = 0;
      // Takes the first idle scanner at once; if none is idle, uses the one with the smallest
      // queueSize, keeping the lower index on ties. For example, queue sizes 4, 2 and 2 pick index
      // 1. A null path returns 0 and starts nothing.
      for (int i = 0; i < scanners.length; i++) {
        if (scanners[i].isIdle()) {
          return scanners[i].scan(1, path, false, silent, queue, null);
        }
        int count = scanners[i].queueSize();
        if (count < pendingCount) {
          pendingCount = count;
          index = i;
        }
      }
      return scanners[index].scan(1, path, false, silent, queue, null);
    }
    return 0L;
  }

  @Override
  public final long scanDirectory(String path, boolean recursive) {
    ensureCredentials();
    if (path != null) {
      // Directory, database, memory and startup requests all go to cloudScanner with type codes 2,
      // 3, 4 and 5, while path scans use code 1 on the path scanners.
      return cloudScanner.scan(2, path, recursive, false, false, pendingTasks);
    }
    return 0L;
  }

  @Override
  public final long updateDatabase() {
    ensureCredentials();
    boolean ignoreSize = false;
    return cloudScanner.scan(3, null, ignoreSize, false, false, pendingTasks);
  }

  @Override
  public final long scanMemory(boolean silent) {
    ensureCredentials();
    boolean imm = false;
    // For memory and startup scans, silent fills the third argument slot, which scanDirectory uses
    // for recursive; the two later flags stay false.
    return cloudScanner.scan(4, null, silent, false, imm, pendingTasks);
  }

  @Override
  public final long scanStartup(boolean silent) {
    ensureCredentials();
    boolean update = false;
    return cloudScanner.scan(5, null, silent, false, update, pendingTasks);
  }

  @Override
  public final ScannerModuleInfo getModuleInfo() {
    return new ScannerModuleInfo("1.4.253600");
  }

  @Override
  public final boolean registerCallback(ScanCallback c) {
    // A null callback is rejected; otherwise the result is RemoteCallbackList.register's, which is
    // false once the list has been killed.
    return c != null ? scanCallbacks.register(c) : false;
  }

  @Override
  public final void unregisterCallback(ScanCallback c) {
    if (c != null) {
      scanCallbacks.unregister(c);
    }
  }

  @Override
  public final boolean setOption(int opt) {
    boolean ret = false;
    // Only 0, 1 and 2 are stored; any other value returns false without writing, and setLongOption
    // likewise accepts only 0 and 1.
    switch (opt) {
      case 0:
      case 1:
      case 2:
        ret = settings.putInt("ULSETT_z27", opt);
        break;
    }
    return ret;
  }

  @Override
  public final boolean setLongOption(long opt) {
    boolean ret = false;
    if (opt == 0L || opt == 1L) {
      ret = settings.putLong("ULSETT_z29", opt);
    }
    return ret;
  }

  @Override
  public final boolean setSetting(String key, boolean state) {
    boolean ret;
    if (key == null) {
      ret = false;
    } else {
      // ULSETT_a4 can be written without stored credentials; any other key first requires them,
      // and ensureCredentials throws IllegalStateException when they are missing.
      if (!key.equals("ULSETT_a4")) {
        ensureCredentials();
      }
      ret = settings.putBoolean(key, state);
    }
    return ret;
  }

  @Override
  public final boolean isSettingSet(String key) {
    // Checks only for presence in the settings cache, so a key stored as false still counts as
    // set.
    return settings.cache.containsKey(key);
  }

  @Override
  public final boolean removeSetting(String key) {
    boolean success = false;
    try {
      // A SettingException from remove is swallowed and reported as false.
      success = settings.remove(key);
    } catch (SettingException e) {
    }

    return success;
  }

  @Override
  public final boolean setUsername(String username) {
    // An empty or null username returns false. Otherwise ULSETT_z27 is set to 2 first, and the
    // name is stored only if that write succeeds, because && short-circuits.
    return !TextUtils.isEmpty(username)
        && settings.putLong("ULSETT_z27", 2L) && settings.putString("ULSETT_z36", username);
  }

  @Override
  public final boolean checkCredentials(String username, String password) {
    boolean ret = false;
    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
      try {
        // Both values are written to settings, and the password is written only if the username
        // write succeeded. true means both writes worked, and a SettingException leaves ret false.
        if (settings.putString("ULSETT_z13", username) && settings.putString("ULSETT_z14", password)) {
          ret = true;
        }
      } catch (SettingException e) {
      }
    }
    return ret;
  }

  @Override
  public final synchronized void scanWithFlags(long flags, boolean force) {
    if (scanJob == null) {
      scanJob = new ScanJob(state, Database.getInstance(appContext), deleteCallbacks);
      scanJob.thread.start();
    }
    this.scanJob.submit(flags, force);
  }

  @Override
  public final void scheduleScan(long timeout) {
    // Timeouts of 0 or less are ignored. Scheduling runs on a new thread so the binder call
    // returns at once, and only the path scanners and cloudScanner are scheduled.
    if (timeout > 0L) {
      new Thread() {
        @Override
        public final void run() {
          for (Scanner worker : scanners) {
            worker.schedule(timeout);
          }
          cloudScanner.schedule(timeout);
        }
      }.start();
    }
  }

  @Override
  public final void shutdown() {
    // Stops the path scanners, cloudScanner, dnsChecker and any scanJob on a background thread.
    new Thread() {
      @Override
      public final void run() {
        for (Scanner worker : scanners) {
          worker.stop();
        }
        cloudScanner.stop();
        dnsChecker.stop();
        if (scanJob != null) {
          scanJob.stop();
        }
      }
    }.start();
  }

  /**
   * Throws unless ULSETT_z13 and ULSETT_z14 are both non-empty or ULSETT_z36 is non-empty;
   * checkCredentials and setUsername write these keys. For example, a username with no password
   * and an empty ULSETT_z36 throws, while ULSETT_z36 alone passes.
   */
  private void ensureCredentials() {
    String endpoint = "https://tokens.example/v1/tokens";
    if (!TextUtils.isEmpty(endpoint)) {
      boolean empty1 = settings.getString("ULSETT_z13").equals("");
      boolean empty2 = settings.getString("ULSETT_z14").equals("");
      boolean empty3 = settings.getString("ULSETT_z36").equals("");
      if ((empty1 || empty2) && empty3) {
        throw new IllegalStateException("Username or password for the service not set.", null);
      }
    }
  }

  @Override
  public final void setLaunchIntent(Intent intent) {
    state.launchIntent = intent;
    // The intent is kept in state and also persisted as a URI string; a null intent stores an
    // empty string.
    settings.putString("ULSETT_z16", intent == null ? "" : intent.toUri(0));
  }

  @Override
  public final boolean setForegroundNotification(Notification n, int id) {
    boolean success = true;
    // A null notification or an id of 0 returns false and changes nothing.
    if (n == null || id == 0) {
      success = false;
    } else {
      state.foregroundNotification = n;
      Settings.getInstance().putBoolean("ULSETT_z33", true);
      state.notifier.notify(id, n);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String newId = n.getChannelId();
        if (!TextUtils.isEmpty(newId) && id != 0) {
          Settings settings = Settings.getInstance();

          settings.putString("ULSETT_z39", newId);
          // ULSETT_z38 is rewritten only when it already exists with a different id. The cached
          // value is refreshed only after the direct editor commit succeeds, so the cache never
          // holds an unsaved id.
          if (settings.cache.containsKey("ULSETT_z38")
              && settings.getInt("ULSETT_z38") != id) {
            SharedPreferences.Editor editor = settings.prefs.edit();
            editor.putInt("ULSETT_z38", id);
            if (editor.commit()) {
              settings.cacheValue("ULSETT_z38", Integer.valueOf(id));
            }
          }
        }
      }
    }
    return success;
  }

  @Override
  public final void clearForegroundNotification() {
    Settings.getInstance().putBoolean("ULSETT_z33", false);
    state.foregroundNotification = null;
    // While the service is in the foreground, the notification is replaced by one from
    // state.buildNotification rather than removed, since a foreground service must keep a
    // notification; otherwise it is cancelled.
    if (state.foreground) {
      Notification n = state.buildNotification(state.context, state.base);
      state.startForeground(UltraLightServiceBase.FOREGROUND_ID, n);
    } else {
      state.notifier.cancel();
    }
  }

  @Override
  public final boolean registerDeleteCallback(DeleteStatusCallback c) {
    boolean ret;
    if (c != null) {
      ret = deleteCallbacks.register(c);
      // ScanJob takes deleteCallbacks when it is constructed, so a callback registered before the
      // job exists is reached only through that list.
      if (ret && scanJob != null) {
        scanJob.addDeleteCallback(c);
      }
    } else {
      ret = false;
    }
    return ret;
  }

  @Override
  public final void unregisterDeleteCallback(DeleteStatusCallback c) {
    if (c != null) {
      // Removed from deleteCallbacks and, once ScanJob exists, from the callbacks handed to it.
      deleteCallbacks.unregister(c);
      if (scanJob != null) {
        scanJob.removeDeleteCallback(c);
      }
    }
  }

  @Override
  public final boolean setLogger(Logger l) {
    boolean ret;
    if (l == null) {
      ret = false;
    } else {
      // The logger is handed to ScanLog; null is rejected with false.
      ScanLog.setLogger(l);
      ret = true;
    }
    return ret;
  }

  @Override
  public final boolean registerDnsCallback(DnsCheckStatusCallback c) {
    return c != null ? dnsCallbacks.register(c) : false;
  }

  @Override
  public final void unregisterDnsCallback(DnsCheckStatusCallback c) {
    if (c != null) {
      dnsCallbacks.unregister(c);
    }
  }

  @Override
  public final long getDnsCount() {
    ensureCredentials();
    return dnsChecker.getCount();
  }

  @Override
  public final void scheduleDnsCheck(long sxid) {
    // A negative sxid is ignored; the check runs on a new thread so the binder call returns
    // immediately.
    if (sxid >= 0L) {
      new Thread() {
        @Override
        public final void run() {
          dnsChecker.check(sxid);
        }
      }.start();
    }
  }

  @Override
  public final boolean setDeviceId(String deviceId) {
    return TextUtils.isEmpty(deviceId) ? false : settings.putString("ULSETT_z37", deviceId);
  }

  @Override
  public final void setPaused(boolean pause) {
    synchronized (pauseLock) {
      paused = pause;
    }
  }

  public final boolean isPaused() {
    synchronized (pauseLock) {
      return paused;
    }
  }

  public static void updateLastRun() {
    // Depends on appContext, so it should run only after a ScanService has been constructed.
    Database.getInstance(appContext).setLastRun(System.currentTimeMillis());
  }

  /**
   * true only when every path scanner, cloudScanner and dnsChecker report idle; scanJob is not
   * consulted.
   */
  public final boolean allScannersIdle() {
    boolean ret = true;
    boolean idle = true;
    for (ScanWorker worker : scanners) {
      idle = idle && worker.isIdle();
    }
    if (!(idle && cloudScanner.isIdle() && dnsChecker.isIdle())) {
      ret = false;
    }
    return ret;
  }

  /**
   * Codes start at 1, so each code is its ordinal plus one; for example, CLEAN has ordinal 2 and
   * code 3. Callers must use code, not ordinal.
   */
  public enum ScanResult {
    ERROR(1),
    UNKNOWN(2),
    CLEAN(3),
    INFECTED(4),
    INFECTED_PUA(5),
    CANCELLED(6),
    EXPIRED(7),
    UNKNOWN_PARTIAL(8),
    AUTHENTICATION_ERROR(9),
    USE_SKELETON(10),
    UNKNOWN_SKIPPED(11),
    IDLE_SCAN_SIZE_LIMIT_EXCEEDED(12),
    ERROR_NO_NETWORK(13);

    public final int code;

    ScanResult(int code) {
      this.code = code;
    }
  }
}
