/*
 * Builds week and month date ranges from millisecond timestamps and formats timestamps into date
 * strings. getDateRange picks week or month building from a type code. The last and next methods
 * move a DateRangeInfo's flagMs by one week or one calendar month and build a fresh range from it,
 * so callers pass each returned info back in to keep paging. Weeks run Monday to Sunday and months
 * run from the first to the last day. getBottomDateText pairs a range with axis labels chosen by
 * ExerciseInfoDataHelper's show type.
 */
package com.rennorel.android.biz.me.utils;

import androidx.annotation.NonNull;

import com.rennorel.android.core.DateHelper;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChooseDateUtil {

    /**
     * Type codes for getDateRange, also compared with ExerciseInfoDataHelper's show type; any
     * other value is treated as a week.
     */
    public static final int TYPE_WEEK = 1;
    public static final int TYPE_MONTH = 2;

    /**
     * 604,800,000 ms fits in int, so the product does not overflow before it is widened to long.
     */
    private static final long MS_WEEK = 1000 * 60 * 60 * 24 * 7;

    /**
     * Every pattern uses Locale.CHINA, so the output of sdfChineseM follows that locale whatever
     * the device language.
     */
    private static final SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
    private static final SimpleDateFormat sdfYM = new SimpleDateFormat("yyyy/MM", Locale.CHINA);
    private static final SimpleDateFormat sdfM = new SimpleDateFormat("M", Locale.CHINA);
    private static final SimpleDateFormat sdfChineseM = new SimpleDateFormat("MMMM", Locale.CHINA);
    private static final SimpleDateFormat sdfY = new SimpleDateFormat("yyyy", Locale.CHINA);
    private static final SimpleDateFormat sdfMDHm = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA);
    private static final SimpleDateFormat sdfMD = new SimpleDateFormat("MM/dd", Locale.CHINA);

    /**
     * Reads only info.flagMs, so any DateRangeInfo returned earlier can be fed back in.
     */
    public static DateRangeInfo getDateRange(DateRangeInfo info, int type) {
        switch (type) {
            case TYPE_WEEK:
                return getWeekDateRange(info.flagMs);
            case TYPE_MONTH:
                return getMonthDateRange(info.flagMs);
            default:
                return getWeekDateRange(info.flagMs);

        }
    }

    /**
     * Same choice as the overload above, but starting from a raw timestamp.
     */
    public static DateRangeInfo getDateRange(long ms, int type) {
        switch (type) {
            case TYPE_WEEK:
                return getWeekDateRange(ms);
            case TYPE_MONTH:
                return getMonthDateRange(ms);
            default:
                return getWeekDateRange(ms);

        }
    }

    /**
     * 根据时间戳获取当周的起始时间，如：2016/09/05 - 2016/09/11，若为今年则为 09/05 - 09/11
     */
    private static DateRangeInfo getWeekDateRange(long ms) {
        DateRangeInfo info = new DateRangeInfo();
        // Monday and Sunday keep the time of day of ms; only their date part is used below.
        long monday = getMonday(ms);
        long sunday = getSunday(ms);
        String startDate = getYMDTime(monday);
        String endDate = getYMDTime(sunday);

        // The formatted strings hold only a date, so the time of day of ms is dropped from
        // startDateMs and endDateMs.
        info.startDateMs = DateHelper.stringDateToTimestamp(startDate, "yyyy/MM/dd");
        info.endDateMs = DateHelper.stringDateToTimestamp(endDate, "yyyy/MM/dd");
        // flagMs keeps the input instant unchanged; the week stepping methods move it by MS_WEEK.
        info.flagMs = ms;
        info.days = 7;
        // Only Monday's year is compared with the current year. The same Calendar is cleared and
        // reused to read the current time.
        Calendar startCalendar = Calendar.getInstance(Locale.CHINA);
        startCalendar.setTimeInMillis(monday);
        int startYear = startCalendar.get(Calendar.YEAR);
        startCalendar.clear();
        long currentTimeMillis = System.currentTimeMillis();
        startCalendar.setTimeInMillis(currentTimeMillis);
        int curYear = startCalendar.get(Calendar.YEAR);
        AliLogManager.loge("ChooseDateUtil", "startYear == " + startYear + " curYear == " + curYear);
        // In the current year the range is shortened to MM/dd, for example 09/05 - 09/11.
        // Otherwise the full yyyy/MM/dd strings built above are kept.
        if (startYear == curYear) {
            startDate = getMDTime(monday);
            endDate = getMDTime(sunday);
            info.startDate = startDate;
            info.endDate = endDate;
            info.range = startDate + " - " + endDate;
        } else {
            info.startDate = startDate;
            info.endDate = endDate;
            info.range = startDate + " - " + endDate;
        }

        return info;
    }

    /**
     * 根据时间戳获取当月的起始时间，range 如：2016/09
     */
    private static DateRangeInfo getMonthDateRange(long ms) {
        DateRangeInfo info = new DateRangeInfo();
        long monthFirstDay = getMonthFirstDay(ms);
        long monthLastDay = getMonthLastDay(ms);
        String startDate = getYMDTime(monthFirstDay);
        String endDate = getYMDTime(monthLastDay);

        // Day timestamps come from the full dates before startDate and endDate are replaced with
        // yyyy/MM text.
        info.startDateMs = DateHelper.stringDateToTimestamp(startDate, "yyyy/MM/dd");
        info.endDateMs = DateHelper.stringDateToTimestamp(endDate, "yyyy/MM/dd");

        // First and last day share a month, so both strings are equal, for example 2019/07.
        startDate = getYMTime(monthFirstDay);
        endDate = getYMTime(monthLastDay);
        info.startDate = startDate;
        info.endDate = endDate;
        // This overload stores ms as given, while the Calendar overload stores the month's first
        // day.
        info.flagMs = ms;

        info.range = startDate;
        info.days = getMonthDays(monthFirstDay);
        return info;
    }

    /**
     * The Calendar is mutated: it is moved to day 1 and then to the last day, and getMonthDays
     * reads the same month afterwards.
     */
    private static DateRangeInfo getMonthDateRange(Calendar calendar) {
        DateRangeInfo info = new DateRangeInfo();
        long monthFirstDay = getMonthFirstDay(calendar);
        long monthLastDay = getMonthLastDay(calendar);
        String startDate = getYMDTime(monthFirstDay);
        String endDate = getYMDTime(monthLastDay);

        info.startDateMs = DateHelper.stringDateToTimestamp(startDate, "yyyy/MM/dd");
        info.endDateMs = DateHelper.stringDateToTimestamp(endDate, "yyyy/MM/dd");

        startDate = getYMTime(monthFirstDay);
        endDate = getYMTime(monthLastDay);
        info.startDate = startDate;
        info.endDate = endDate;
        // Storing day 1 means the next add(MONTH, ±1) never has to clamp the day: 2019/01/01 steps
        // cleanly to 2019/02/01.
        info.flagMs = monthFirstDay;

        info.range = startDate;
        info.days = getMonthDays(calendar);
        return info;
    }

    /**
     * 获取周一
     *
     * @param ms 毫秒时间戳
     */
    private static long getMonday(long ms) {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // 设置一周起始为星期一
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // The first day of week must be set before DAY_OF_WEEK is set below. With Monday first,
        // Wednesday 2016/09/07 moves back to Monday 2016/09/05, and a Sunday stays in the week
        // that began six days earlier.
        calendar.setTimeInMillis(ms);
        // 定位到本周周一
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取周日
     *
     * @param ms 毫秒时间戳
     */
    private static long getSunday(long ms) {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // 设置一周起始为星期一
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // Under the same week rule, Wednesday 2016/09/07 moves forward to Sunday 2016/09/11, so
        // Sunday ends the range instead of starting it.
        calendar.setTimeInMillis(ms);
        // 定位到本周周日
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取月第一天
     *
     * @param ms 时间戳 单位毫秒
     */
    private static long getMonthFirstDay(long ms) {
        // Uses the default locale and time zone, unlike getMonday and getSunday, which use
        // Locale.CHINA.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.add(Calendar.MONTH, 0);
        return getMonthFirstDay(calendar);
    }

    /**
     * 获取月最后一天
     *
     * @param ms 时间戳 单位毫秒
     */
    private static long getMonthLastDay(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.add(Calendar.MONTH, 0);
        return getMonthLastDay(calendar);
    }

    private static long getMonthFirstDay(Calendar calendar) {
        // Only the day of month changes; the time of day of the calendar is kept.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        return calendar.getTimeInMillis();
    }

    private static long getMonthLastDay(Calendar calendar) {
        // getActualMaximum follows the month and leap years: February 2020 gives 29 and February
        // 2019 gives 28.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTimeInMillis();
    }

    public static DateRangeInfo getLastWeekDateRange(DateRangeInfo info) {
        // Any instant one week earlier falls in the previous Monday to Sunday week. The new info
        // stores that shifted instant as flagMs, so repeated calls keep stepping back.
        return getWeekDateRange(info.flagMs - MS_WEEK);
    }

    public static DateRangeInfo getNextWeekDateRange(DateRangeInfo info) {
        // Mirrors getLastWeekDateRange, moving forward one week from flagMs.
        return getWeekDateRange(info.flagMs + MS_WEEK);
    }

    /**
     * 获取上一月的日期区间
     *
     * @param ms 当前时间戳
     */
    private static DateRangeInfo getLastMonthDateRange(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        // add clamps the day to the target month, so 2019/03/31 becomes 2019/02/28, which is still
        // inside the previous month.
        calendar.add(Calendar.MONTH, -1);
        return getMonthDateRange(calendar);
    }

    /**
     * 获取下一月的日期区间
     *
     * @param ms 当前时间戳
     */
    private static DateRangeInfo getNextMonthDateRange(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.add(Calendar.MONTH, 1);
        return getMonthDateRange(calendar);
    }

    public static DateRangeInfo getLastMonthDateRange(DateRangeInfo info) {
        // flagMs may be a late day such as the 31st when the info came from
        // getMonthDateRange(long); add clamps it into the target month, so no month is skipped.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(info.flagMs);
        calendar.add(Calendar.MONTH, -1);
        return getMonthDateRange(calendar);
    }

    public static DateRangeInfo getNextMonthDateRange(DateRangeInfo info) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(info.flagMs);
        calendar.add(Calendar.MONTH, 1);
        return getMonthDateRange(calendar);
    }

    /**
     * 获取月份天数
     */
    private static int getMonthDays(Calendar calendar) {
        // The length of the calendar's current month, from 28 to 31.
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return max;
    }

    /**
     * 获取月份天数
     *
     * @param ms 当前时间戳
     */
    private static int getMonthDays(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        calendar.add(Calendar.MONTH, 0);
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return max;
    }

    /**
     * Used both for display and as the date-only string parsed back into timestamps.
     */
    private static String getYMDTime(long ms) {
        Date date = new Date(ms);
        return sdfYMD.format(date);
    }

    private static String getYMTime(long ms) {
        Date date = new Date(ms);
        return sdfYM.format(date);
    }

    /**
     * 获得 月/日 ，如：09/01
     */
    private static String getMDTime(long ms) {
        Date date = new Date(ms);
        return sdfMD.format(date);
    }

    /**
     * 获得 年,月 ，如（2019, 07）
     */
    public static String[] getYMTimeArray(long ms) {
        // Splitting "yyyy/MM" yields the year at index 0 and the zero-padded month at index 1.
        return getYMTime(ms).split("/");
    }

    /**
     * 获取毫秒数 天的开始时间
     *
     * @param ms 毫秒数
     */
    public static long getDayStartTimeMs(long ms) {
        // The formatted string has no time part, so the time of day of ms is dropped.
        return DateHelper.stringDateToTimestamp(getYMDTime(ms), "yyyy/MM/dd");
    }

    public static List<String> getBottomDateText(DateRangeInfo info) {
        // The show type comes from ExerciseInfoDataHelper's shared instance, not from info. info
        // only feeds the month labels.
        if (ExerciseInfoDataHelper.getInstance().getExerciseInfoShowType() == TYPE_WEEK) {
            return getWeekText();
        } else if (ExerciseInfoDataHelper.getInstance().getExerciseInfoShowType() == TYPE_MONTH) {
            return getMonthText(info);
        } else {
            return getWeekText();
        }
    }

    /**
     * Seven weekday labels in Monday to Sunday order, matching the weeks built by
     * getWeekDateRange.
     */
    public static List<String> getWeekText() {
        List<String> list = new ArrayList<>();
        list.add("一");
        list.add("二");
        list.add("三");
        list.add("四");
        list.add("五");
        list.add("六");
        list.add("日");
        return list;
    }


    public static List<String> getMonthText(DateRangeInfo info) {
        if (info != null) {

            // Labels every second day, with the last label replaced by info.days. A 31-day month
            // gives 15 labels, 2, 4, ... 28 then 31. A 28-day month gives 14 labels, 2 ... 26 then
            // 28. Months of 29 or 30 days end with 28 followed by 29 or 30.
            int number = 15;
            if (info.days <= 28) {
                number = 14;
            }
            List<String> list = new ArrayList<>(number);
            int flag = 0;
            for (int i = 0; i < number; i++) {
                if (i == number - 1) {
                    flag = info.days;
                    list.add(String.valueOf(flag));
                } else {
                    flag += 2;
                    list.add(String.valueOf(flag));
                }
            }
            return list;
        } else {
            // Without an info, 15 labels from 2 to 30 are returned.
            List<String> list = new ArrayList<>();
            int flag = 2;
            for (int i = 0; i < 15; i++) {
                list.add(String.valueOf(flag));
                flag += 2;
            }
            return list;
        }

    }

    /**
     * The result of every range method. flagMs is the instant the next last or next call steps
     * from, and startDateMs and endDateMs are derived from date-only strings.
     */
    public static class DateRangeInfo {
        public String startDate;    //开始日期
        public String endDate;      //结束日期
        public long startDateMs;    //开始日期 的时间戳
        public long endDateMs;      //结束日期的时间戳
        public String range;        //周-开始日期 - 结束日期  月-yyyy/MM
        public int days;            //该区间的总天数
        public long flagMs;         //一个标志日期

        @Override
        @NonNull
        public String toString() {
            return "startDate = " + startDate + " endDate = " + endDate + " startDateMs = " + startDateMs + " endDateMs = " + endDateMs
                    + " range = " + range
                    + " days = " + days + " flagMs : " + flagMs;
        }
    }

    /**
     * Full month name as formatted for Locale.CHINA.
     */
    public static String getChineseMonth(long ms) {
        Date date = new Date(ms);
        return sdfChineseM.format(date);
    }

    public static int getMonth(long ms) {
        Date date = new Date(ms);
        // Pattern M has no padding, so parsing always gives a value from 1 to 12.
        return Integer.parseInt(sdfM.format(date));
    }

    public static String getYear(long ms) {
        Date date = new Date(ms);
        return sdfY.format(date);
    }

    public static String getMDHmTime(long ms) {
        Date date = new Date(ms);
        return sdfMDHm.format(date);
    }

}
