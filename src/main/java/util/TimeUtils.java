package util;

import java.util.Calendar;

public class TimeUtils {

    /** True when the time lies in the current calendar day. */
    public static boolean isToday(Long time) {
        if (time == null) return false;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the time of day of {@code time} lies in [start, end), both given as "HH:mm". A range
     * whose end is before its start runs over midnight.
     */
    public static boolean isInTimeRange(String start, String end, long time) {
        int from = minuteOfDay(start);
        int to = minuteOfDay(end);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        if (from <= to) {
            return now >= from && now < to;
        }
        return now >= from || now < to;
    }

    private static int minuteOfDay(String hm) {
        String[] parts = hm.trim().split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    }
}
