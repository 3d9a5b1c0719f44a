/*
 * Checks that each Proxy, built on a Stub, delivers every call to the Stub's method with its
 * arguments unchanged. Each test records what the Stub receives as strings or arrays and compares
 * them, in call order, with what it sent. Integers, longs, strings, a parcelable tuple, a string
 * array and nulls are all covered.
 */
package app.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fsecure.spapi.OrspNrsTuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A call made through each Proxy is parcelled, transacted and read back by the Stub.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderCallbacksTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so this list starts empty in every
     * test and only holds that test's calls.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void loggerProxyReachesStub() throws Exception {
        Logger.Stub stub = new Logger.Stub() {
            @Override
            public void log(int level, String tag, String msg) {
                calls.add(level + " " + tag + " " + msg);
            }
        };
        // The Stub itself is the binder the Proxy calls through, so the call takes the full path
        // out through the Proxy and back in through the Stub in the same process.
        new Logger.Stub.Proxy(stub).log(4, "scan", "done");
        assertEquals(List.of("4 scan done"), calls);
    }

    @Test
    public void deleteCallbackProxyReachesStub() throws Exception {
        DeleteStatusCallback.Stub stub = new DeleteStatusCallback.Stub() {
            @Override
            public void onDeleteProgress(int percent) {
                calls.add("progress " + percent);
            }

            @Override
            public void onFileDeleted(String path, int result) {
                calls.add(path + " " + result);
            }

            @Override
            public void onDeleteFinished() {
                calls.add("finished");
            }
        };
        DeleteStatusCallback proxy = new DeleteStatusCallback.Stub.Proxy(stub);
        proxy.onDeleteProgress(50);
        proxy.onFileDeleted("/sdcard/a.apk", 1);
        proxy.onDeleteFinished();
        // The order of entries shows the three calls arrived in the order they were made.
        assertEquals(List.of("progress 50", "/sdcard/a.apk 1", "finished"), calls);
        // For a local Stub, asInterface must hand back the Stub itself rather than wrap it in a
        // new Proxy.
        assertEquals(stub, DeleteStatusCallback.Stub.asInterface(stub));
    }

    @Test
    public void dnsCallbackProxyReachesStub() throws Exception {
        DnsCheckStatusCallback.Stub stub = new DnsCheckStatusCallback.Stub() {
            @Override
            public void onDnsStatus(int status, int totalProgress, long value) {
                calls.add(status + " " + totalProgress + " " + value);
            }

            @Override
            public void onDnsResult(long sxid) {
                calls.add("result " + sxid);
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        };
        DnsCheckStatusCallback proxy = new DnsCheckStatusCallback.Stub.Proxy(stub);
        // 3232235777 is larger than Integer.MAX_VALUE (2147483647), so it only comes through
        // unchanged if the long is carried as 64 bits.
        proxy.onDnsStatus(1, 2, 3232235777L);
        proxy.onDnsResult(77L);
        assertEquals(List.of("1 2 3232235777", "result 77"), calls);
    }

    @Test
    public void nrsCallbackCarriesTupleOrNull() throws Exception {
        List<Object[]> received = new ArrayList<>();
        NrsStatusCallback.Stub stub = new NrsStatusCallback.Stub() {
            @Override
            public void QueryNrsResponseReceived(OrspNrsTuple here, String[] safe) {
                received.add(new Object[] {here, safe});
            }
        };
        NrsStatusCallback proxy = new NrsStatusCallback.Stub.Proxy(stub);
        proxy.QueryNrsResponseReceived(new OrspNrsTuple("orsp-7", "nrs-2"), new String[] {"a.com", "b.com"});
        // A null tuple and a null array must arrive as nulls, not as an empty tuple or an empty
        // array.
        proxy.QueryNrsResponseReceived(null, null);

        // Each received entry is {tuple, array}, in call order.
        OrspNrsTuple tuple = (OrspNrsTuple) received.get(0)[0];
        assertEquals("orsp-7", tuple.orsp);
        assertEquals("nrs-2", tuple.nrs);
        assertArrayEquals(new String[] {"a.com", "b.com"}, (String[]) received.get(0)[1]);
        assertNull(received.get(1)[0]);
        assertNull(received.get(1)[1]);
    }
}
