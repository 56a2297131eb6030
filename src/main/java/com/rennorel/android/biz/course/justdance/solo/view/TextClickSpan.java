/*
 * A clickable text span with an optional colour and an opt-in long click, drawn without underline.
 * Subclasses supply onClick and onLongClick, and TextMovementMethods reads canLongClick to choose
 * which of them to call.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

public abstract class TextClickSpan extends ClickableSpan implements View.OnClickListener {
    public TextClickSpan() {
        // No custom colour, and long click is disabled.
        this(null, false);
    }

    private final String mSetColor;
    private final boolean mCanLongClick;

    public TextClickSpan(String setColor, boolean canLongClick) {
        mSetColor = setColor;
        mCanLongClick = canLongClick;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Only values starting with "#" go to Color.parseColor, so they must be valid colour
        // strings; anything else, including null, uses the default.
        if (!TextUtils.isEmpty(mSetColor) && mSetColor.startsWith("#")) {
            ds.setColor(Color.parseColor(mSetColor));
        } else {
            ds.setColor(Color.parseColor("#2c92f9")); //默认蓝色
        }
        ds.setUnderlineText(false);
    }

    public boolean canLongClick() {
        return mCanLongClick;
    }

    public abstract void onLongClick(View widget);
}
