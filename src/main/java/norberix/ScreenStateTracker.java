/*
 * Records the periods when the screen was on as start and end pairs of wall-clock milliseconds,
 * held in one shared instance. onScreenOn opens a period, onScreenOff closes it into the list,
 * getIntervals returns stored periods that overlap a query window, and trimIntervals drops periods
 * that ended by a given time. lastScreenOnTime holds the start of the open period, or 0 when none
 * is open. It is set at creation, so the screen is treated as on from that moment.
 */
package norberix;

import com.transsion.dataservice.util.DCSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 屏幕使用统计时，存储亮屏时间段的对象
 */
public class ScreenStateTracker {


    public static class ScreenInterval {
        public long start;
        public long end;

        ScreenInterval(long s, long e) {
            this.start = s;
            this.end = e;
        }

        @Override
        public String toString() {
            return DCSUtils.formatTime(start) + "-" + DCSUtils.formatTime(end);
        }
    }

    private static ScreenStateTracker instance;
    /**
     * A copy-on-write list, so each loop here walks a snapshot and the list may be changed during
     * iteration.
     */
    private List<ScreenInterval> intervals = new CopyOnWriteArrayList<>();
    private long lastScreenOnTime = System.currentTimeMillis();

    private ScreenStateTracker() {

    }

    public static ScreenStateTracker getInstance() {
        if (instance == null) {
            instance = new ScreenStateTracker();
        }
        return instance;
    }

    /**
     * 返回与传入区间重叠的亮屏时间段
     */
    public List<ScreenInterval> getIntervals(long startTime, long endTime) {
        // An open period that began before endTime is closed at the current time and reopened from
        // that time, so the result covers time up to now; each such call adds an entry to the
        // stored list.
        if (lastScreenOnTime > 0 && lastScreenOnTime < endTime) {
            long currentTime = System.currentTimeMillis();
            intervals.add(new ScreenInterval(lastScreenOnTime, currentTime));
            lastScreenOnTime = currentTime;
        }
        if (intervals.size() == 0) {
            return null;
        }
        List<ScreenInterval> result = new ArrayList<>();
        //如果存在开始时间小于传入时间，结束时间大于传入的结束时间，那么说明该时间段已经开始了一段时间
        for (ScreenInterval item : intervals) {
            // A period that covers the whole window is added and ends the loop; periods added
            // before it stay in the result.
            if (item.start <= startTime && item.end >= endTime) {
                result.add(item);
                break;
            }
            // Otherwise a period counts if it starts in [startTime, endTime) or ends in
            // (startTime, endTime]. Example: the window 100-200 takes 50-150 and 150-250 but not
            // 200-300.
            if ((item.start >= startTime && item.start < endTime) || (item.end > startTime && item.end <= endTime)) {
                result.add(item);
            }
        }
        return result;
    }

    public void onScreenOff() {
        // With no open period, lastScreenOnTime is 0, so the gap test below also trips and the
        // history is cleared. The 24-hour limit is 86,400,000 ms and fits in int arithmetic.
        long screenOff = System.currentTimeMillis();
        //时间倒退或亮屏超过24小时视为异常，清空记录
        if (screenOff <= lastScreenOnTime || screenOff - lastScreenOnTime > 24 * 60 * 60 * 1000) {
            DCSUtils.logger.log("screenOn = " + DCSUtils.formatTime(lastScreenOnTime) + ",screenOff = " +
                    DCSUtils.formatTime(screenOff));
            intervals.clear();
            lastScreenOnTime = 0;
            return;
        }

        intervals.add(new ScreenInterval(lastScreenOnTime, screenOff));
        lastScreenOnTime = 0;
    }

    public void onScreenOn() {
        lastScreenOnTime = System.currentTimeMillis();
    }

    public void trimIntervals(long position) {
        if (intervals.size() == 0) {
            return;
        }
        DCSUtils.logger.log("before trim screenOnOff size = " + intervals.size());
        // Removing inside the loop works because the iterator walks a snapshot of the list;
        // periods ending exactly at position are removed too.
        for (ScreenInterval i : intervals) {
            if (i.end <= position) {
                intervals.remove(i);
            }
        }
        DCSUtils.logger.log("after trim screenOnOff size = " + intervals.size());
    }
}
