/*
 * Turns one day of the schedule calendar answer into a marked Calendar for the calendar widget.
 * The date key is split into year, month and day, then the day's payLock and state flags pick one
 * scheme colour and a one-character label. A lock outranks completion, and any day that is neither
 * locked nor finished is drawn as to-do.
 */
package com.rennorel.android.biz.plan;

import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.haibin.calendarview.Calendar;

/**
 * 日历标记：把 schedule/calendar 返回的某一天（key 为 "yyyy-MM-dd"，value 为当天的状态）
 * 转成日历控件的 scheme 日期。
 */
public class CalendarViewManager {

    /**
     * 当天状态：0 有课待练，1 当天课程已全部完成
     */
    public static final int DAY_STATE_TODO = 0;
    public static final int DAY_STATE_FINISHED = 1;

    /**
     * The three colours are parsed once when the class loads and are shared by every Calendar
     * built here.
     */
    private static final int COLOR_TODO = Color.parseColor("#FFC2BC");
    private static final int COLOR_FINISHED = Color.parseColor("#7FD38A");
    private static final int COLOR_LOCKED = Color.parseColor("#CCCCCC");

    /**
     * @param dateKey 日期，"yyyy-MM-dd"
     * @param dayInfo 当天信息：state（0 待练 / 1 已完成），payLock（未付费锁定）
     */
    public static Calendar getSchemeCalendar(String dateKey, JsonObject dayInfo) {
        // dateKey must hold three dash-separated integers; a missing part throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException,
        // since nothing here catches them. The month is stored as written, 1-based.
        String[] parts = dateKey.split("-");
        Calendar calendar = new Calendar();
        calendar.setYear(Integer.parseInt(parts[0]));
        calendar.setMonth(Integer.parseInt(parts[1]));
        calendar.setDay(Integer.parseInt(parts[2]));

        boolean payLock = getBoolean(dayInfo, "payLock");
        int state = getInt(dayInfo, "state");
        // payLock is tested first, so a locked day that is also finished still shows the locked
        // mark.
        if (payLock) {
            calendar.setSchemeColor(COLOR_LOCKED);
            calendar.setScheme("锁");
        } else if (state == DAY_STATE_FINISHED) {
            calendar.setSchemeColor(COLOR_FINISHED);
            calendar.setScheme("完");
        } else {
            calendar.setSchemeColor(COLOR_TODO);
            calendar.setScheme("练");
        }
        return calendar;
    }

    /**
     * A null object, a missing key or a non-primitive value gives false instead of throwing.
     */
    private static boolean getBoolean(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    /**
     * A null dayInfo or a missing key falls back to DAY_STATE_TODO, so such a day is drawn as
     * to-do.
     */
    private static int getInt(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : DAY_STATE_TODO;
    }
}
