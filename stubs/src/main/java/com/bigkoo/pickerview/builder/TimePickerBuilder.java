/* Stand-in for Android-PickerView's TimePickerBuilder: the settings of a TimePickerView. */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    public final Context context;
    public final OnTimeSelectListener listener;
    /** Which of year, month, day, hour, minute, second are shown. */
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    public String[] labels = {"年", "月", "日", "时", "分", "秒"};
    public int submitColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;
    public int subCalSize = 17;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) {
        // A null array, or one that is not six long, is ignored in this stub, and a valid one is
        // copied; the library's setType stores the given array as it is.
        if (type != null && type.length == 6) {
            this.type = type.clone();
        }
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        submitColor = color;
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        cancelColor = color;
        return this;
    }

    /** Text size (sp) of the cancel and confirm buttons. */
    public TimePickerBuilder setSubCalSize(int size) {
        subCalSize = size;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
