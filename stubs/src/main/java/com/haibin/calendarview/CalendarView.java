/*
 * Stand-in for haibin CalendarView: a plain month grid (weekday header and 6 x 7 day cells, weeks
 * starting on Sunday). A tap on a day asks the OnCalendarInterceptListener first: true blocks the
 * day (onCalendarInterceptClick(day, true)); otherwise the day becomes the selected one (single
 * selection) and a day of another month turns the grid to that month. A horizontal fling turns to
 * the next / previous month; every month change calls OnMonthChangeListener(year, month 1..12).
 * Days in setSchemeDate carry their scheme mark and colour.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class CalendarView extends LinearLayout {
    private static final String[] WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int SELECTED_COLOR = 0xFFFF5C4D;
    private static final int DEFAULT_SCHEME_COLOR = 0xFFFFC2BC;

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    private final TextView[] mCells = new TextView[42];
    private final Calendar[] mCellDays = new Calendar[42];
    private final Map<String, Calendar> mSchemes = new HashMap<>();
    private final GestureDetector mGestureDetector;
    private OnMonthChangeListener mMonthChangeListener;
    private OnCalendarInterceptListener mInterceptListener;
    private boolean mSingleSelectMode;
    private int mShownYear;
    private int mShownMonth;
    private Calendar mSelected;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        for (String weekday : WEEKDAYS) {
            TextView label = new TextView(context);
            label.setText(weekday);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.GRAY);
            header.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(header);
        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                final int index = row * 7 + col;
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                int pad = (int) (8 * getResources().getDisplayMetrics().density);
                cell.setPadding(0, pad, 0, pad);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDayClick(mCellDays[index]);
                    }
                });
                mCells[index] = cell;
                week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(week);
        }
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX < 0) {
                    scrollToNext();
                } else {
                    scrollToPre();
                }
                return true;
            }
        });
        java.util.Calendar now = java.util.Calendar.getInstance();
        mShownYear = now.get(java.util.Calendar.YEAR);
        mShownMonth = now.get(java.util.Calendar.MONTH) + 1;
        mSelected = day(mShownYear, mShownMonth, now.get(java.util.Calendar.DAY_OF_MONTH));
        render();
    }

    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(dayOfMonth);
        return calendar;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public void setSelectSingleMode() {
        // Nothing reads this flag, so selection is single in every mode; in the library this call
        // switches the view to single selection.
        mSingleSelectMode = true;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        mInterceptListener = listener;
        render();
    }

    /** Marks the days whose "yyyyMMdd" key is in the map (replacing earlier marks). */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes.clear();
        if (schemes != null) {
            for (Calendar calendar : schemes.values()) {
                if (calendar != null) {
                    // The map's keys are ignored because each day is filed under its own
                    // "yyyyMMdd" text, whereas the library looks days up by the map's keys.
                    mSchemes.put(calendar.toString(), calendar);
                }
            }
        }
        render();
    }

    /** Shows that day's month and selects the day. */
    public void scrollToCalendar(int year, int month, int dayOfMonth) {
        mSelected = withScheme(day(year, month, dayOfMonth));
        showMonth(year, month);
    }

    public void scrollToNext() {
        showMonth(mShownMonth == 12 ? mShownYear + 1 : mShownYear, mShownMonth == 12 ? 1 : mShownMonth + 1);
    }

    public void scrollToPre() {
        showMonth(mShownMonth == 1 ? mShownYear - 1 : mShownYear, mShownMonth == 1 ? 12 : mShownMonth - 1);
    }

    private void showMonth(int year, int month) {
        boolean changed = year != mShownYear || month != mShownMonth;
        mShownYear = year;
        mShownMonth = month;
        render();
        if (changed && mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
    }

    private Calendar withScheme(Calendar calendar) {
        Calendar scheme = mSchemes.get(calendar.toString());
        if (scheme != null) {
            calendar.setScheme(scheme.getScheme());
            calendar.setSchemeColor(scheme.getSchemeColor());
        }
        return calendar;
    }

    private void onDayClick(Calendar calendar) {
        if (calendar == null) {
            return;
        }
        Calendar clicked = withScheme(day(calendar.getYear(), calendar.getMonth(), calendar.getDay()));
        if (mInterceptListener != null && mInterceptListener.onCalendarIntercept(clicked)) {
            mInterceptListener.onCalendarInterceptClick(clicked, true);
            return;
        }
        mSelected = clicked;
        if (clicked.getYear() != mShownYear || clicked.getMonth() != mShownMonth) {
            showMonth(clicked.getYear(), clicked.getMonth());
        } else {
            render();
        }
    }

    private void render() {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(mShownYear, mShownMonth - 1, 1);
        int leading = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        first.add(java.util.Calendar.DAY_OF_MONTH, -leading);
        Calendar today = day(getCurYear(), getCurMonth(), getCurDay());
        float radius = 16 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < 42; i++) {
            Calendar cellDay = withScheme(day(first.get(java.util.Calendar.YEAR),
                    first.get(java.util.Calendar.MONTH) + 1, first.get(java.util.Calendar.DAY_OF_MONTH)));
            first.add(java.util.Calendar.DAY_OF_MONTH, 1);
            mCellDays[i] = cellDay;
            TextView cell = mCells[i];
            boolean inMonth = cellDay.getMonth() == mShownMonth;
            boolean selected = cellDay.isSameDay(mSelected);
            cell.setText(String.valueOf(cellDay.getDay()));
            cell.setTypeface(null, cellDay.isSameDay(today) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            cell.setSelected(selected);
            cell.setTextColor(selected ? Color.WHITE : inMonth ? Color.BLACK : Color.LTGRAY);
            if (selected || cellDay.hasScheme()) {
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(radius);
                background.setColor(selected ? SELECTED_COLOR
                        : cellDay.getSchemeColor() != 0 ? cellDay.getSchemeColor() : DEFAULT_SCHEME_COLOR);
                cell.setBackground(background);
            } else {
                cell.setBackground(null);
            }
            cell.setContentDescription(cellDay.toString()
                    + (cellDay.getScheme() == null ? "" : " " + cellDay.getScheme()));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }
}
