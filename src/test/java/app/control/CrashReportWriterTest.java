/*
 * Checks that crash reports are well-formed protocol buffer data by parsing them without a schema
 * as UnknownFieldSet and descending into every field whose path of field numbers is listed as a
 * message. The first test throws on a real thread and checks that the report file is written in
 * the files directory and that the exception still reaches the earlier default handler. The second
 * calls each CrashReportWriter method directly with nulls, negative numbers and a deep cause
 * chain, then checks the lengths and a few of the nested values.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;

import com.fsecure.ms.engine.Host;
import com.google.protobuf.UnknownFieldSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashReportWriterTest {
    // The fields that hold messages, by their path of field numbers; the others hold values.
    static final String MESSAGES = "6|7|7\\.5|8|9|9\\.11|10|10\\.[356]|10\\.3\\.[12]|10\\.3\\.1\\.[1234]"
            + "|10\\.3\\.1\\.1\\.3|10\\.3\\.1\\.2(\\.6)*(\\.4)?";
    /**
     * The three frames give a normal line number, an unknown line (-1) and a native frame (-2)
     * with no file name.
     */
    static final StackTraceElement[] FRAMES = {
        new StackTraceElement("a.B", "run", "B.java", 42),
        new StackTraceElement("a.B", "noLine", "B.java", -1),
        new StackTraceElement("a.B", "nat", null, -2),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    // Parses the message and each nested one: a length that disagrees with its content fails.
    private static UnknownFieldSet check(String path, com.google.protobuf.ByteString bytes) throws Exception {
        // Parsing only checks the lengths at this level, so each nested message has to be parsed
        // as well.
        UnknownFieldSet set = UnknownFieldSet.parseFrom(bytes);
        for (Map.Entry<Integer, UnknownFieldSet.Field> field : set.asMap().entrySet()) {
            // Paths join field numbers with dots, for example "10.3.1".
            String child = path.isEmpty() ? "" + field.getKey() : path + "." + field.getKey();
            if (child.matches(MESSAGES)) {
                for (com.google.protobuf.ByteString nested : field.getValue().getLengthDelimitedList()) {
                    check(child, nested);
                }
            }
        }
        return set;
    }

    /**
     * Follows the path one field number at a time, taking the first length-delimited value of each
     * field. A missing field fails on the empty list.
     */
    private static UnknownFieldSet nested(UnknownFieldSet set, int... path) throws Exception {
        for (int field : path) {
            set = UnknownFieldSet.parseFrom(set.getField(field).getLengthDelimitedList().get(0));
        }
        return set;
    }

    @Test
    public void crashLeavesAReportAndReachesThePreviousHandler() throws Exception {
        List<Throwable> seen = new ArrayList<>();
        // This recorder becomes the default handler before Host.restart, and the assertion on seen
        // shows it still gets the uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
        Host.restart();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom", new RuntimeException("cause"));
        }, "worker");
        thread.start();
        // Joining the thread waits until the uncaught exception has been handled, so the report
        // exists before it is read.
        thread.join();

        assertEquals("boom", seen.get(0).getMessage());
        // The report is the one file in the files directory whose name starts with "crash_".
        File[] reports = app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash_"));
        assertEquals(1, reports.length);
        UnknownFieldSet report = check("", com.google.protobuf.ByteString.copyFrom(Files.readAllBytes(reports[0].toPath())));
        // Field 1 of message 7 holds the package name.
        assertEquals(app.getPackageName(), nested(report, 7).getField(1).getLengthDelimitedList().get(0).toStringUtf8());
        UnknownFieldSet threads = nested(report, 10, 3, 1);
        // Inside 10.3.1, field 1 of message 1 is the thread name and message 2 holds the
        // exception.
        assertEquals("worker", nested(threads, 1).getField(1).getLengthDelimitedList().get(0).toStringUtf8());
        // Message 6 of the exception is its cause, here the RuntimeException.
        assertEquals("java.lang.RuntimeException", nested(threads, 2, 6).getField(1).getLengthDelimitedList().get(0).toStringUtf8());
    }

    @Test
    public void everyLengthAgreesWithItsContent() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtoWriter writer = new ProtoWriter(out);
        // Arguments such as -1, -5 and null are chosen because they are the cases where a length
        // is most easily miscounted.
        CrashReportWriter.writeIdAndTimestamp(writer, "install", "session", 1700000000000L);
        CrashReportWriter.writeAppDetails(writer, "app", "1.0", "App", "Android", "15", -1, "engine");
        CrashReportWriter.writeNameTriple(writer, null, "sha", null);
        CrashReportWriter.writeBooleanEntry(writer, "group", "flag", true);
        Map<ProcessInfo.ProcessKey, String> processes = new HashMap<>();
        processes.put(new ProcessInfo.ProcessKey(-1), "main");
        CrashReportWriter.writeEventWithMetadata(writer, -5, null, 2, 1L, 2L, true, processes, 1, null, "marker");
        CrashReportWriter.writeEventWithMetadata(writer, 3, "event", 0, 1L, 2L, false, null, 1, "noise", null);

        Throwable chain = null;
        // Builds ten chained throwables: the outermost is "level 9" and the innermost "level 0",
        // all with the same three frames.
        for (int i = 0; i < 10; i++) {
            chain = new RuntimeException("level " + i, chain);
            chain.setStackTrace(FRAMES);
        }
        TrimmedThrowable crash = new TrimmedThrowable(chain, new FrameLimitFilter(10));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        Map<String, String> extras = new HashMap<>();
        extras.put("key", null);
        // Writes two crash events: one with a null model and a float value, one with model "A-1"
        // and a null float.
        for (String model : new String[] {null, "A-1"}) {
            CrashReportWriter.writeCrashEvent(writer, 7L, "crash", crash, Thread.currentThread(), FRAMES,
                    new Thread[] {new Thread("other")}, List.<StackTraceElement[]>of(FRAMES), extras, new RuntimeState(app), process,
                    3, "product", model, model == null ? 0.5f : null, -1, true, 10L, 20L);
        }
        // Flushes so every buffered byte is in the stream before it is parsed.
        writer.flush();

        UnknownFieldSet report = check("", com.google.protobuf.ByteString.copyFrom(out.toByteArray()));
        // Fields 10 and 9 each appear twice in the report.
        assertEquals(2, report.getField(10).getLengthDelimitedList().size());
        assertEquals(2, report.getField(9).getLengthDelimitedList().size());
        // Eight causes nested, then the two left out as a count.
        UnknownFieldSet eighth = nested(report, 10, 3, 1, 2, 6, 6, 6, 6, 6, 6, 6);
        assertEquals(List.of(2L), eighth.getField(7).getVarintList());
        // The first kept frame holds the line number 42 from FRAMES.
        assertEquals(List.of(42L), nested(eighth, 4).getField(4).getVarintList());
        assertTrue(nested(report, 9).hasField(14));
    }
}
