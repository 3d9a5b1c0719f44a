/*
 * Parses both "HH:mm" times into minutes of the day once, in the constructor, so that minutes and
 * contains work on plain integers that wrap at 1440. A bad time stops construction with
 * InvalidParameterException.
 */
package app.control;

import com.fsecure.applicationcontrol.InvalidParameterException;

/**
 * A part of a day from one "HH:mm" time until another. Until before from runs past midnight.
 */
public final class TimeRange {
    public final String from;
    public final String until;
    final int fromMinute;
    final int untilMinute;

    public TimeRange(String from, String until) throws InvalidParameterException {
        this.from = from;
        this.until = until;
        fromMinute = minuteOf(from);
        untilMinute = minuteOf(until);
    }

    private static int minuteOf(String time) throws InvalidParameterException {
        if (time == null || !time.matches("\\d\\d:\\d\\d")) {
            throw new InvalidParameterException("Not a HH:mm time: " + time);
        }
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(3));
        if (hour > 23 || minute > 59) {
            throw new InvalidParameterException("No such time: " + time);
        }
        // For example, "07:30" gives 7 * 60 + 30 = 450, so every value lies from 0 to 1439.
        return hour * 60 + minute;
    }

    int minutes() {
        // Adding 1440 keeps the difference from going negative before the modulo. For 22:00 to
        // 06:00 this gives (360 - 1320 + 1440) % 1440 = 480, and equal times give 0.
        return (untilMinute - fromMinute + 1440) % 1440;
    }

    boolean contains(int minuteOfDay) {
        if (fromMinute <= untilMinute) {
            return minuteOfDay >= fromMinute && minuteOfDay < untilMinute;
        }
        // Past midnight the range is two pieces, from fromMinute to the day's end and from its
        // start to untilMinute. In both branches until itself is outside.
        return minuteOfDay >= fromMinute || minuteOfDay < untilMinute;
    }
}
