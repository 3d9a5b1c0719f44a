package app.control;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * The full requests waiting to be posted. dirty: changed since it was last stored.
 */
final class PendingRequestList {
    final LinkedList<Request> requests = new LinkedList<>();
    int eventCount = 0;
    boolean dirty = false;

    void add(Request request) {
        requests.add(request);
        dirty = true;
        updateEventCount();
    }

    void updateEventCount() {
        int count = 0;
        for (Request request : requests) {
            count += request.events.size();
        }
        eventCount = count;
    }

    // The requests as the Base64 text that UpstreamQueue.restoreState reads back.
    String serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(requests);
        } catch (IOException e) {
            UpstreamLog.error("Upstream.PendingRequestList", e.toString());
            return "";
        }
        dirty = false;
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }
}
