package app.control;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.RemoteCallbackList;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Compares the DNS servers of the active network with those seen at the last check.
 */
public final class DnsChecker extends ScanWorker {
    private final RemoteCallbackList<DnsCheckStatusCallback> callbacks;
    private final AtomicLong count = new AtomicLong();

    public DnsChecker(ServiceState state, Database db, RemoteCallbackList<DnsCheckStatusCallback> callbacks) {
        super("DnsChecker", state, db);
        this.callbacks = callbacks;
    }

    public void check(long sxid) {
        enqueue(new ScanTask(sxid, 0, null, null, false, false, false), false);
    }

    public long getCount() {
        return count.get();
    }

    /**
     * Tells each IPv4 server of the active network, 0 when it was seen last time and 1 when it is
     * new, with its position and its address as a number; then the check's end.
     */
    @Override
    void process(ScanTask task) {
        ConnectivityManager cm = (ConnectivityManager) state.context.getSystemService(ConnectivityManager.class);
        LinkProperties link = cm.getLinkProperties(cm.getActiveNetwork());
        String last = db.getValue("dns");
        List<String> lastServers = last == null ? new ArrayList<>() : Arrays.asList(last.split(","));
        List<String> servers = new ArrayList<>();
        List<DnsCheckStatusCallback> targets = snapshot(callbacks);
        if (link != null) {
            for (InetAddress server : link.getDnsServers()) {
                if (server instanceof Inet4Address) {
                    String address = server.getHostAddress();
                    int status = lastServers.contains(address) ? 0 : 1;
                    int position = servers.size();
                    long value = 0;
                    for (byte b : server.getAddress()) {
                        value = (value << 8) | (b & 0xff);
                    }
                    long number = value;
                    servers.add(address);
                    tell(targets, c -> c.onDnsStatus(status, position, number));
                }
            }
        }
        db.putValue("dns", String.join(",", servers));
        count.incrementAndGet();
        tell(targets, c -> c.onDnsResult(task.id));
    }
}
