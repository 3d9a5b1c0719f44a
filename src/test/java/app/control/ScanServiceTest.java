/*
 * Exercises the scanning service through its binder interface under Robolectric. Each test gets a
 * freshly created service, with the binder from onBind wrapped as ScannerServiceBase, and a
 * callback stub that turns threat and finish reports into strings on a blocking queue. The tests
 * call the service, which may answer from other threads, and read the queue one event at a time.
 * An assertion therefore checks the exact next event, not a count. Files to scan are written under
 * the app's files directory, and the service is destroyed after each test.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.fsecure.ufo.UltraLightServiceBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    /**
     * The EICAR anti-virus test string; a file that contains it is reported as infected in these
     * tests.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so each test gets its own created service.
     */
    private final ServiceController<UltraLightServiceBase> controller =
            Robolectric.buildService(UltraLightServiceBase.class).create();
    /**
     * Wraps the binder from onBind through the Stub, as a client in the same process would receive
     * it; the tests reach the service through this interface.
     */
    private final ScannerServiceBase service =
            ScannerServiceBase.Stub.asInterface(controller.get().onBind(new Intent()));
    /**
     * Callbacks may run on threads other than the test's, so a thread-safe queue carries their
     * events to the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Progress is ignored, so the queue holds only threats and job ends.
     */
    private final ScanCallback.Stub scanCallback = new ScanCallback.Stub() {
        @Override
        public void onScanProgress(long jobId, int percent) {
        }

        @Override
        public void onThreatFound(long jobId, String path, int result) {
            // Only the file name is kept, so expectations do not depend on the files directory;
            // for files/scan/eicar.com with result 4 this adds "threat eicar.com 4".
            events.add("threat " + new File(path).getName() + " " + result);
        }

        @Override
        public void onScanFinished(long jobId, int result) {
            // Carries the job id, so a test can match the end to the id that its scan call
            // returned.
            events.add("end " + jobId + " " + result);
        }
    };

    @After
    public void destroy() {
        controller.destroy();
    }

    private String next() throws InterruptedException {
        // Returns null after ten seconds without an event, so a missing callback fails the
        // following assertEquals instead of hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private File file(String path, String content) throws Exception {
        File file = new File(app.getFilesDir(), path);
        // Creates nested folders such as tree/sub before the file is written.
        file.getParentFile().mkdirs();
        // ISO-8859-1 turns each char of the content into exactly one byte, so the EICAR string
        // lands in the file unchanged.
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        return file;
    }

    @Test
    public void scansReportCleanAndInfected() throws Exception {
        // Credentials come first; scansNeedCredentials shows that scans throw
        // IllegalStateException without them.
        assertTrue(service.checkCredentials("user", "secret"));
        // Registered before the first scan, so no event of it is missed.
        service.registerCallback(scanCallback);

        long clean = service.scanPath(file("scan/clean.txt", "hello").getPath());
        // The clean file reports no threat: the very next event is its job's end, with result 3.
        assertEquals("end " + clean + " 3", next());
        long infected = service.scanPath(file("scan/eicar.com", "head " + EICAR + " tail").getPath());
        assertEquals("threat eicar.com 4", next());
        // The threat arrives before the end of the same job, and both carry result 4.
        assertEquals("end " + infected + " 4", next());
        // The row for the finished job in the Database's jobs map holds 100 in column c5.
        assertEquals(Integer.valueOf(100), Database.getInstance(app).jobs.get(infected).getAsInteger("c5"));

        // A listed signature counts once the definitions are updated; the directory scan
        // reaches into its subdirectory.
        file("definitions.txt", "Test.Bad=bad-bytes\n");
        // updateDatabase is itself a job: it returns an id and reports its end, with 3, through
        // the same callback.
        long update = service.updateDatabase();
        assertEquals("end " + update + " 3", next());
        file("tree/a.txt", "fine");
        file("tree/sub/b.bin", "xx bad-bytes xx");
        // With true the walk enters tree/sub and finds b.bin; a.txt yields no event, so the first
        // event is the threat.
        long dir = service.scanDirectory(new File(app.getFilesDir(), "tree").getPath(), true);
        assertEquals("threat b.bin 4", next());
        assertEquals("end " + dir + " 4", next());
        // With false only tree's own files are scanned: a.txt is clean and b.bin in sub is
        // skipped, so the job ends with 3 and no threat.
        long flat = service.scanDirectory(new File(app.getFilesDir(), "tree").getPath(), false);
        assertEquals("end " + flat + " 3", next());
    }

    @Test
    public void memoryScanCoversTheRunningApps() throws Exception {
        // setUsername satisfies the credential check here instead of checkCredentials.
        service.setUsername("user");
        service.registerCallback(scanCallback);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.bad";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The package's APK is a file holding only the EICAR string, so scanning the app's code
        // finds a threat.
        info.applicationInfo.sourceDir = file("apps/bad.apk", EICAR).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pkgList = new String[] {"com.example.bad"};
        // The shadow ActivityManager reports one running process whose package list names the
        // installed package; the memory scan reaches the APK through it and the package's
        // sourceDir.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        long memory = service.scanMemory(false);
        // The threat is named by the APK file, bad.apk, not by the package name.
        assertEquals("threat bad.apk 4", next());
        assertEquals("end " + memory + " 4", next());
        // Silent: the job runs with no word to the callbacks.
        service.scanMemory(true);
        // The silent memory scan put nothing on the queue, so the next event is the startup scan's
        // end, with 3.
        long startup = service.scanStartup(false);
        assertEquals("end " + startup + " 3", next());
    }

    @Test
    public void scansNeedCredentials() throws Exception {
        // With no username set, both scanPath and getDnsCount throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service.scanPath("/sdcard"));
        assertThrows(IllegalStateException.class, () -> service.getDnsCount());
        assertTrue(service.setUsername("user"));
        // No DNS check has run yet, so the count starts at 0.
        assertEquals(0L, service.getDnsCount());
        // Storing false still makes isSettingSet answer true, so it tells whether a setting is
        // stored, not its value.
        assertFalse(service.isSettingSet("ULSETT_a4"));
        assertTrue(service.setSetting("ULSETT_a4", false));
        assertTrue(service.isSettingSet("ULSETT_a4"));
    }

    @Test
    public void scanFilesThenDeleteThem() throws Exception {
        File clean = file("list/clean.txt", "hello");
        File bad = file("list/eicar.com", EICAR);
        // An empty list is refused with false.
        assertFalse(service.cancelFiles(List.of()));
        // No scan callback is registered in this test, so this scan adds nothing to the queue.
        assertTrue(service.scanFiles(List.of(clean.getPath(), bad.getPath())));
        DeleteStatusCallback.Stub first = new DeleteStatusCallback.Stub() {
            @Override
            public void onDeleteProgress(int percent) {
                events.add("progress " + percent);
            }

            @Override
            public void onFileDeleted(String path, int result) {
                events.add(new File(path).getName() + " " + result);
            }

            @Override
            public void onDeleteFinished() {
                events.add("finished");
            }
        };
        service.registerDeleteCallback(first);
        assertTrue(service.cancelFiles(List.of(clean.getPath(), bad.getPath())));
        // Progress is the share of files done: 50 after the first of two and 100 after the second.
        // Each is sent before that file's result 1, and finished comes last.
        for (String expected : List.of("progress 50", "clean.txt 1", "progress 100", "eicar.com 1", "finished")) {
            assertEquals(expected, next());
        }
        assertFalse(clean.exists() || bad.exists());
        // Unregistered, the first callback hears nothing of the next deletion.
        service.unregisterDeleteCallback(first);
        service.registerDeleteCallback(new DeleteStatusCallback.Stub() {
            @Override
            public void onDeleteProgress(int percent) {
            }

            @Override
            public void onFileDeleted(String path, int result) {
            }

            @Override
            public void onDeleteFinished() {
                events.add("second finished");
            }
        });
        // clean.txt no longer exists, yet the deletion still reaches onDeleteFinished of the
        // second callback.
        assertTrue(service.cancelFiles(List.of(clean.getPath())));
        assertEquals("second finished", next());
        // The scan job, queued first on the same worker, has ended with the infection.
        assertTrue(Database.getInstance(app).jobs.values().stream()
                .anyMatch(row -> row.getAsInteger("c1") == 1 && row.getAsInteger("c4") == 4));
    }

    @Test
    public void dnsCheckTellsNewAndKnownServers() throws Exception {
        service.setUsername("user");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        // The active network's link reports a single DNS server.
        link.addDnsServer(InetAddress.getByName("192.168.1.1"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        service.registerDnsCallback(new DnsCheckStatusCallback.Stub() {
            @Override
            public void onDnsStatus(int status, int totalProgress, long value) {
                events.add(status + " " + totalProgress + " " + value);
            }

            @Override
            public void onDnsResult(long sxid) {
                events.add("result " + sxid);
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        });
        // The check reports each server as status, index and value, then onDnsResult with the same
        // number that was passed in, here 7.
        service.scheduleDnsCheck(7);
        // The only server, not seen before, gets status 1 at index 0.
        assertEquals("1 0 3232235777", next());
        assertEquals("result 7", next());
        link.addDnsServer(InetAddress.getByName("8.8.8.8"));
        service.scheduleDnsCheck(8);
        // After a second server is added, the already-known first server reports status 0 and the
        // new one status 1 at index 1.
        assertEquals("0 0 3232235777", next());
        assertEquals("1 1 134744072", next());
        assertEquals("result 8", next());
        assertEquals(2L, service.getDnsCount());
    }

    @Test
    public void foregroundNotificationIsPostedAndTakenDown() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(app, "alerts")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
        // An id of 0 is refused with false.
        assertFalse(service.setForegroundNotification(n, 0));
        // Before the service is started, a nonzero id posts the notification to the
        // NotificationManager under that id.
        assertTrue(service.setForegroundNotification(n, 5));
        assertEquals("alerts", shadowOf(nm).getNotification(5).getChannelId());
        service.clearForegroundNotification();
        assertNull(shadowOf(nm).getNotification(5));

        // Started, the service shows the client's one in the foreground; clearing leaves only its default.
        service.setForegroundNotification(n, 5);
        // startCommand takes the service to the foreground with the client's notification and id
        // 5, and the default id 342424 is not posted.
        controller.startCommand(0, 1);
        assertEquals(5, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertNull(shadowOf(nm).getNotification(342424));
        service.clearForegroundNotification();
        assertNull(shadowOf(nm).getNotification(5));
        // The default notification posted under 342424 uses the same channel, alerts.
        assertEquals("alerts", shadowOf(nm).getNotification(342424).getChannelId());
    }

    @Test
    public void loggerHearsTheScheduledScans() throws Exception {
        // setLogger answers true; each log call puts only its message on the queue and drops the
        // level and tag.
        assertTrue(service.setLogger(new Logger.Stub() {
            @Override
            public void log(int level, String tag, String msg) {
                events.add(msg);
            }
        }));
        service.scheduleScan(50);
        assertTrue(next().startsWith("Scheduled scan "));
    }

    @Test
    public void restartEndsUnfinishedJobsAndShutdownStopsWorkers() throws Exception {
        Database db = Database.getInstance(app);
        // A job row inserted straight into the database, with no worker running it, is unfinished
        // when the next service is created.
        long left = db.insertJob(1, "/sdcard/x");
        service.setLaunchIntent(new Intent("app.control.LAUNCH"));
        // A second service created over the same Database singleton, as after a new process start.
        ServiceController<UltraLightServiceBase> restarted =
                Robolectric.buildService(UltraLightServiceBase.class).create();
        // The new start's default notification opens the launch intent that was set before it.
        restarted.startCommand(0, 1);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(342424);
        assertEquals("app.control.LAUNCH", shadowOf(shown.contentIntent).getSavedIntent().getAction());
        // Creation of the new service gave the leftover job c2 of 3 and c5 of 100.
        assertEquals(Integer.valueOf(3), db.jobs.get(left).getAsInteger("c2"));
        assertEquals(Integer.valueOf(100), db.jobs.get(left).getAsInteger("c5"));

        ScanService scan = restarted.get().service;
        // shutdown alone must stop every scan worker; each is joined for up to five seconds.
        scan.shutdown();
        for (ScanWorker worker : scan.scanners) {
            worker.thread.join(5000);
            assertFalse(worker.thread.isAlive());
        }
        restarted.destroy();
        // The DNS checker and cloud scanner threads are joined only after destroy, so this asserts
        // that destroying the service ends them.
        scan.dnsChecker.thread.join(5000);
        scan.cloudScanner.thread.join(5000);
        assertFalse(scan.dnsChecker.thread.isAlive() || scan.cloudScanner.thread.isAlive());
    }
}
