/*
 * Date helpers that move a date to the start or end of its day, or to the first day of its month
 * or year.
 */
package kd.ssc.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * @param start true: 当日00:00:00, false: 当日23:59:59
     */
    public static Date getCurDateForm(Date date, boolean start) throws ParseException {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        // Formats the calendar day and parses it back with a fixed time in the default time zone;
        // the end of day is 23:59:59 with zero milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(day + (start ? " 00:00:00" : " 23:59:59"));
    }

    public static Date getFirstDayOfMonth(Date date) {
        return firstDay(date, Calendar.DAY_OF_MONTH);
    }

    public static Date getFirstDayOfYear(Date date) {
        return firstDay(date, Calendar.DAY_OF_YEAR);
    }

    private static Date firstDay(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the day field changes, so the hour, minute and second of the input stay as they
        // were.
        calendar.set(field, 1);
        return calendar.getTime();
    }
}
