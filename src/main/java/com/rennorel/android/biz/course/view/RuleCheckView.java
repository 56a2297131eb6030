/*
 * Draws a debug overlay that lists the latest pass/fail result of each pose rule, one coloured
 * text line per rule. After onCreate registers the view, results arrive from the event bus on the
 * main thread. Each result replaces the stored entry for its rule id and triggers a redraw, and
 * onDraw walks the map in insertion order. onCreate and onDestroy must be called in pairs so that
 * bus registration and the stored results stay in step.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 调试用：逐条显示当前动作各姿势规则的判定（规则描述、阈值、当前值、是否符合）。
 * onCreate 开始接收 RuleCheckEvent，onDestroy 停止。
 */
public class RuleCheckView extends View {

    private static final int CONFORM_COLOR = Color.parseColor("#52C41A");
    private static final int FAIL_COLOR = Color.parseColor("#FF4D4F");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBgPaint = new Paint();
    /* 每条规则最近一次的判定，按规则 id 保留首次出现的顺序 */
    private final Map<Integer, EventBusEvents.RuleCheckEvent> mResults = new LinkedHashMap<>();

    public RuleCheckView(Context context) {
        this(context, null);
    }

    public RuleCheckView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RuleCheckView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
        mBgPaint.setColor(Color.parseColor("#66000000"));
    }

    public void onCreate() {
        EventBusManager.register(this);
    }

    public void onDestroy() {
        EventBusManager.unregister(this);
        mResults.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.RuleCheckEvent event) {
        // Events without a rule model are dropped, because both the row key and the description
        // come from it.
        if (event == null || event.poseRuleModel == null) {
            return;
        }
        // Putting an existing id replaces the value but keeps the key's original position in the
        // LinkedHashMap, so a rule's row never moves; a new id adds a row at the bottom.
        mResults.put(event.poseRuleModel.poseRuleId, event);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mResults.isEmpty()) {
            return;
        }
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Each line takes the font's ascent-to-descent span plus a 4 px gap.
        float lineHeight = fm.descent - fm.ascent + 4;
        float padding = 8;
        // The backdrop covers padding above and below plus one line per result, capped at the view
        // height; e.g. 3 results with lineHeight 20 give 8*2 + 60 = 76 px.
        canvas.drawRect(0, 0, getWidth(), Math.min(getHeight(), padding * 2 + lineHeight * mResults.size()), mBgPaint);
        // Ascent is negative, so this puts the top of the first line's glyphs at the padding.
        float baseline = padding - fm.ascent;
        for (EventBusEvents.RuleCheckEvent event : mResults.values()) {
            String text = String.format(Locale.getDefault(), "%s %s 阈值:%.1f 当前:%.1f",
                    event.conform ? "✓" : "✗", event.poseRuleModel.getRuleDescription(),
                    event.poseRuleModel.threshold, event.currentValue);
            mPaint.setColor(event.conform ? CONFORM_COLOR : FAIL_COLOR);
            canvas.drawText(text, padding, baseline, mPaint);
            baseline += lineHeight;
            // Drawing stops once the next baseline would fall below the view, so rules past the
            // bottom edge are not shown.
            if (baseline > getHeight()) {
                break;
            }
        }
    }
}
