/*
 * Holds one package's limit: at most number entries within period days from startTime, with count
 * recording how many have occurred. setCount caps the count at number, and setStartTime moves a
 * timestamp back to local midnight.
 */
package notification.limit;

import android.text.format.DateUtils;

import app.guard.SystemUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AppLimitItem {
    public String packageName;
    public int number;
    public int period;
    private int count;
    /** 配置开始的时间 */
    public long startTime;
    
    public AppLimitItem(JSONObject jsonObject) {
        // Only pkg, num and period come from JSON; count and startTime stay 0 until set.
        this.packageName = SystemUtils.getStringSafe(jsonObject, "pkg");
        this.number = SystemUtils.getIntSafe(jsonObject, "num");
        this.period = SystemUtils.getIntSafe(jsonObject, "period");
    }
    
    public AppLimitItem() {
        
    }
    
    /** 获取出来time那天的零点 */
    private long dayStart(long time){
        Date date = new Date(time);
        // Formats the day in the default time zone and parses it back with a midnight time, giving
        // that day's local 00:00; if parsing fails, the input time is returned.
        String dayStartTime = new SimpleDateFormat("yyyy-MM-dd").format(date) + " 00:00:00";
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long ms = time;
        try {
            ms = formatter.parse(dayStartTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ms;
    }
    
    public boolean isWithinPeriod(long time){
        // Both bounds are exclusive. period is widened to long before the multiplication to avoid
        // int overflow; with period 7, only times after startTime and before startTime plus seven
        // days match.
        boolean isInPeriod = time > this.startTime && time < this.startTime + ((long)period) * DateUtils.DAY_IN_MILLIS;
        return isInPeriod;
    }
    
    /**
     * 获取当前已记录的次数
     */
    public int getCount(){
        return count;
    }
    
    /**
     * 是否还未达到限制
     */
    public boolean isUnderLimit(){
        return this.number > this.count;
    }
    
    public void setCount(int count) {
        // With number 3, setCount(5) stores 3, so isUnderLimit becomes false.
        if(count >= this.number){
            this.count = this.number;
        }else{
            this.count = count;
        }
    }
    
    public void setStartTime(long startTime){
        this.startTime = dayStart(startTime);
    }

    @Override
    public String toString() {
        return "AppLimitNumberItem{" +
                "packageName='" + packageName + '\'' +
                ", number=" + number +
                ", period=" + period +
                ", count=" + count +
                ", startTime=" + startTime +
                '}';
    }
}
