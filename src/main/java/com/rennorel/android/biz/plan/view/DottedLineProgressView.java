/*
 * Draws a horizontal row of small dots as a progress bar. Completed steps are filled red dots, a
 * wider oval marks the current step, and the remaining steps are gray dots. Callers set the total
 * and the progress through the setters, which only store the values, and then call init to rebuild
 * the row inside the inflated layout.
 */
package com.rennorel.android.biz.plan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.DisplayUtils;

public class DottedLineProgressView extends LinearLayout {

    /**
     * Total number of dots drawn by init.
     */
    private int progressWidth;

    /**
     * Count of filled dots; the dot at this index becomes the oval marker, so a value equal to or
     * above the width draws every dot red with no marker.
     */
    private int progressValue;

    public DottedLineProgressView(Context context) {
        this(context, null);
    }

    public DottedLineProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DottedLineProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setProgressWidth(int width){
        this.progressWidth = width;
    }

    public void setProgressValue(int value){
        this.progressValue = value;
    }

    /**
     * Runs from the constructor, when both width and value are still 0, so no dots are added
     * unless init is called again; calling it again draws the dots anew.
     */
    public void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.layout_dotted_line_progress,this);
        LinearLayout dottedLineLayout = findViewById(R.id.ll_dotted_line_progress);
        // Clearing the row first keeps dots from an earlier call from piling up.
        dottedLineLayout.removeAllViews();

        // For example, width 5 and value 2 give two red dots, one 9dp-wide oval and then two gray
        // dots; each dot is 4dp tall with an 8-pixel end margin.
        for (int i = 0; i < progressWidth; i++) {
            if (i < progressValue) {
                View view = new View(context);
                view.setBackgroundResource(R.drawable.dotted_line_red_dot);
                LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.height = DisplayUtils.dp2px(context,4f);
                params.width = DisplayUtils.dp2px(context,4f);
                params.setMarginEnd(8);
                view.setLayoutParams(params);
                dottedLineLayout.addView(view);
            } else if (i == progressValue) {
                View view = new View(context);
                view.setBackgroundResource(R.drawable.dotted_line_red_dot_oval);
                LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.height = DisplayUtils.dp2px(context,4f);
                params.width = DisplayUtils.dp2px(context,9f);
                params.setMarginEnd(8);
                view.setLayoutParams(params);
                dottedLineLayout.addView(view);
            } else {
                View view = new View(context);
                view.setBackgroundResource(R.drawable.dotted_line_gray_dot);
                LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.height = DisplayUtils.dp2px(context,4f);
                params.width = DisplayUtils.dp2px(context,4f);
                params.setMarginEnd(8);
                view.setLayoutParams(params);
                dottedLineLayout.addView(view);
            }

        }
    }

}
