/*
 * An edit text that hooks into the text context menu and applies its own paste handling after the
 * platform's default action. Menu clicks are routed through onMenuItemClick into
 * onTextContextMenuItem. The superclass handles each action first, and then the matching cut, copy
 * or paste hook runs. The paste hook rewrites the whole field using a typeface and text size
 * stored beforehand through the two setters.
 */
package com.rennorel.android.biz.login;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ContentMonitorEditTextView extends AppCompatEditText
        implements MenuItem.OnMenuItemClickListener {

    private static final String TAG = "ContentMonitorEditTextView";

    /**
     * Applied only by onTextPaste, so a change made through the setters takes effect at the next
     * paste; the default of 12 is passed to setTextSize(float) and so is read as 12 sp.
     */
    private Typeface mTypeface = Typeface.DEFAULT;
    private int mTextSize = 12;

    public ContentMonitorEditTextView(Context context) {
        super(context);
    }

    public ContentMonitorEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentMonitorEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @Instrumented
    public boolean onMenuItemClick(MenuItem item) {
        // The two VdsAgent calls wrap the delegation so the analytics SDK records both the menu
        // click and whether it was consumed.
        VdsAgent.onMenuItemClick(this, item);
        boolean consumed = onTextContextMenuItem(item.getItemId());
        VdsAgent.handleClickResult(new Boolean(consumed));
        return consumed;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The superclass runs first, so the standard cut, copy or paste has already happened;
        // onTextPaste then replaces whatever the default paste inserted.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return consumed;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    public void onTextCut() {

    }

    public void onTextCopy() {
    }

    // Replaces the content with the clipboard text stripped of line breaks, using the configured style.
    public void onTextPaste() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard is unavailable or holds no text, nothing is overwritten and the default
        // paste result stays.
        if (clipboardManager != null && clipboardManager.getText() != null) {
            String content = clipboardManager.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                setTextSize(mTextSize);
                setTypeface(mTypeface);
                // setText replaces the entire content, not just the selection; only "\n" is
                // removed, so "ab\ncd" becomes "abcd" while a "\r" remains.
                setText(content.replace("\n", ""));
            }
        }
    }

    public void setClipAfterTypeface(Typeface typeface) {
        this.mTypeface = typeface;
    }

    public void setClipAfterTextSize(int textSize) {
        this.mTextSize = textSize;
    }

}
