package app.control;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * The events posted together in one batch.
 */
final class Request implements Serializable {
    static final int MAX_EVENTS = 50;

    final LinkedList<Event> events = new LinkedList<>();

    // A null event makes an empty request.
    Request(Event first) {
        if (first != null) {
            events.add(first);
        }
    }

    // False once the request is full.
    boolean add(Event event) {
        if (events.size() >= MAX_EVENTS) {
            return false;
        }
        return events.add(event);
    }
}
