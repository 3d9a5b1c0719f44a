/*
 * Holds one day's quota and curfew ranges, and checks the day number and the quota bounds as they
 * are set. The day is fixed at construction, while enabled, the quota and the ranges can change
 * later.
 */
package app.control;

import com.fsecure.applicationcontrol.InvalidParameterException;

import java.util.ArrayList;
import java.util.List;

/**
 * One day's rules: a usage quota and the curfew ranges. Days are numbered 1 for sunday to 7 for
 * saturday, as Calendar.DAY_OF_WEEK.
 */
public final class DaySchedule {
    /**
     * 86,400,000 ms. It is the quota's upper bound, and ProductSubscription also divides by it to
     * get whole days.
     */
    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public final int day;
    public boolean enabled;
    private long quotaMillis;
    private List<TimeRange> ranges = new ArrayList<>();

    public DaySchedule(int day) throws InvalidParameterException {
        if (day < 1 || day > 7) {
            throw new InvalidParameterException("No such day: " + day);
        }
        this.day = day;
    }

    public void setQuotaMillis(long quotaMillis) throws InvalidParameterException {
        // Both ends pass: 0 and a full day are accepted, while 90,000,000 throws.
        if (quotaMillis < 0 || quotaMillis > DAY_MILLIS) {
            throw new InvalidParameterException("Quota out of range: " + quotaMillis);
        }
        this.quotaMillis = quotaMillis;
    }

    public long getQuotaMillis() {
        return quotaMillis;
    }

    public void setRanges(List<TimeRange> ranges) {
        this.ranges = new ArrayList<>(ranges);
    }

    public List<TimeRange> getRanges() {
        return ranges;
    }
}
