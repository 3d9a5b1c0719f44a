/*
 * Registers as the default uncaught-exception handler and remembers the handler it replaced. On a
 * crash it writes one report file, then passes the crash to that earlier handler. The report holds
 * ids and a timestamp, app and OS details, the crashed thread's trace with frames limited, the
 * other threads' traces, and device state such as battery, orientation and free storage.
 */
package app.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Writes a report file into the app's files folder when a thread dies of an uncaught exception,
 * then hands the crash on to the handler that was there before.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Passed to FrameLimitFilter, which trims every trace written to the report.
     */
    static final int MAX_FRAMES = 256;
    /**
     * Made once when the class loads, so every report from one process carries the same session
     * id.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReporter(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    /**
     * The current default handler is captured before being replaced, so crashes still reach it
     * afterwards.
     */
    public static void install(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        long now = System.currentTimeMillis();
        // The name includes the crash time in milliseconds, so reports from different times do not
        // overwrite each other.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "crash_" + now + ".pb"))) {
            write(new ProtoWriter(out), thread, throwable, now);
        } catch (Exception e) {
            // Any failure while writing is logged instead of thrown, so the earlier handler below
            // still runs.
            Log.e("CrashReporter", "No crash report: " + e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private void write(ProtoWriter writer, Thread crashed, Throwable throwable, long now) throws Exception {
        StackTraceFilter filter = new FrameLimitFilter(MAX_FRAMES);
        CrashReportWriter.writeIdAndTimestamp(writer, new AuthSession().getClientUuid(), SESSION_ID, now);
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        CrashReportWriter.writeAppDetails(writer, context.getPackageName(), info.versionName,
                String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())),
                "Android", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, null);

        List<Thread> threads = new ArrayList<>();
        List<StackTraceElement[]> stackTraces = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // The crashed thread is left out here because its trace is written separately. The two
            // lists stay parallel, index for index.
            if (entry.getKey() != crashed) {
                threads.add(entry.getKey());
                stackTraces.add(filter.filter(entry.getValue()));
            }
        }
        ActivityManager.RunningAppProcessInfo process = null;
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        for (int i = 0; processes != null && i < processes.size(); i++) {
            // Keeps the entry whose pid matches this process; a null process list leaves it null.
            process = processes.get(i).pid == Process.myPid() ? processes.get(i) : process;
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Float level = null;
        boolean charging = false;
        // A scale of 0 or less skips the division, so level stays null and charging stays false.
        // Example: level 45 and scale 50 give 90.0.
        if (battery != null && battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) > 0) {
            level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        // Shared storage may be unavailable, and then 0 is reported as its free space.
        File external = context.getExternalFilesDir(null);

        CrashReportWriter.writeCrashEvent(writer, now, throwable.toString(), new TrimmedThrowable(throwable, filter),
                crashed, filter.filter(throwable.getStackTrace()), threads.toArray(new Thread[0]), stackTraces, null,
                new RuntimeState(context), process, 0, Build.PRODUCT, Build.MODEL, level,
                context.getResources().getConfiguration().orientation, charging,
                external == null ? 0L : new StatFs(external.getPath()).getAvailableBytes(),
                new StatFs(context.getFilesDir().getPath()).getAvailableBytes());
        // Flushes before the caller's try-with-resources closes the stream, so buffered report
        // data is written to the file.
        writer.flush();
    }
}
