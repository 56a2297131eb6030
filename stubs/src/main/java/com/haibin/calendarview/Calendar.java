/*
 * Stand-in for haibin CalendarView's Calendar: one day (month 1..12) with an optional scheme
 * (a mark text and colour shown on that day). toString() is "yyyyMMdd", the key
 * CalendarView.setSchemeDate matches days by.
 */
package com.haibin.calendarview;

import java.io.Serializable;
import java.util.Locale;

/**
 * Holds only the date and one scheme text and colour; the library's Calendar also carries lunar,
 * festival, week and current-day data and a list of schemes, which this stub lacks.
 */
public class Calendar implements Serializable, Comparable<Calendar> {
    private int year;
    private int month;
    private int day;
    private String scheme;
    private int schemeColor;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    public boolean hasScheme() {
        return scheme != null && !scheme.isEmpty() || schemeColor != 0;
    }

    /** Local midnight at the start of this day. */
    public long getTimeInMillis() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    public boolean isSameDay(Calendar other) {
        return other != null && other.year == year && other.month == month && other.day == day;
    }

    @Override
    public int compareTo(Calendar other) {
        return other == null ? 1 : Integer.compare(toInt(), other.toInt());
    }

    private int toInt() {
        return year * 10000 + month * 100 + day;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && isSameDay((Calendar) o);
    }

    @Override
    public int hashCode() {
        return toInt();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02d", year, month, day);
    }
}
