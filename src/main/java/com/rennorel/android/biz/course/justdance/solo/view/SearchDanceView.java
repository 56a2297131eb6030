/*
 * Builds a search bar from layout_search_dance with an input field, a clear icon and a cancel
 * label, and reports user actions to a SearchOperaterCallback set by the host. A TextWatcher caps
 * the text at 50 characters and fires onClearInput when the field empties. The search IME action
 * submits the text, or the hint when the text is blank. The soft keyboard is requested 500 ms
 * after the first window focus change, and again each time the input is emptied.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.UIHandler;
import com.growingio.android.sdk.autoburry.VdsAgent;

public class SearchDanceView extends RelativeLayout {
    /**
     * Longest text the watcher keeps; longer input is cut to this many characters.
     */
    private static final int MAX_NUMBER = 50;

    private EditText etInput;
    private TextView tvCancel;
    private ImageView ivClearInput;
    private Context mContext;
    private InputMethodManager imm;

    /**
     * Set once the delayed first keyboard show has been scheduled, so later focus changes do not
     * schedule it again.
     */
    private boolean mHasShowInputKeyboardFirstInit = false;

    private SearchOperaterCallback mOperaterCallback;

    /**
     * Holds the last submitted query and is reset to empty when the input is cleared with a
     * callback set.
     */
    private String mLastSearchText = "";

    public SearchDanceView(Context context) {
        this(context, null);
    }

    public SearchDanceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchDanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from the three-argument constructor after super returns, when the textWatcher field
     * initializer has already run, so the listener registered here is non-null.
     */
    private void init(Context context) {
        mContext = context;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.layout_search_dance, this);
        etInput = findViewById(R.id.et_search_input);
        ivClearInput = findViewById(R.id.iv_search_clear_input);
        tvCancel = findViewById(R.id.tv_search_cancel);
        etInput.addTextChangedListener(textWatcher);
        etInput.setFocusable(true);
        etInput.setFocusableInTouchMode(true);
        etInput.requestFocus();

        // Consumes search and enter actions even when no callback is set, and toggles the keyboard
        // each time.
        etInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == KeyEvent.KEYCODE_ENTER) {
                if (mOperaterCallback != null && etInput != null &&
                        etInput.getText() != null) {
                    String curInputSearchText = etInput.getText().toString();
                    // Blank or whitespace-only input falls back to the hint; for example, empty
                    // text with hint "dance" becomes "dance", is written into the field and is
                    // then searched.
                    if (TextUtils.isEmpty(curInputSearchText.trim()) && etInput.getHint() != null) {
                        curInputSearchText = etInput.getHint().toString();
                        //自动添充Hint文本
                        setInputText(curInputSearchText);
                    }
                    // If the text is still blank after the hint fallback (no hint, or a blank
                    // hint), no search is sent and mLastSearchText keeps its old value.
                    if (!TextUtils.isEmpty(curInputSearchText.trim())) {
                        mOperaterCallback.onSearch(curInputSearchText);
                        //记录上次搜索文本
                        mLastSearchText = curInputSearchText;
                    }
                }
                hideInputKeyboard();
                return true;
            }
            return false;
        });

        //取消
        tvCancel.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // The guard is keyed by view id, so the cancel and clear buttons are throttled
            // independently.
            if (DisplayUtils.isFastDoubleClickNew(tvCancel.getId())) {
                return;
            }

            if (mOperaterCallback != null) {
                mOperaterCallback.onCancel();
            }
        });

        //清空输入内容
        ivClearInput.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(ivClearInput.getId())) {
                return;
            }

            // Clearing an already empty field is skipped, so onClearInput is not fired again for
            // no change.
            if (etInput == null || TextUtils.isEmpty(etInput.getText().toString())) {
                return;
            }
            // Emptying the text runs afterTextChanged, which calls onClearInput and schedules the
            // keyboard again.
            etInput.setText("");
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost; autoShowInputKeyboard acts only on the first
        // one.
        autoShowInputKeyboard();
    }

    public void setInputHint(String hintStr) {
        if (etInput != null && hintStr != null) {
            etInput.setHint(hintStr);
        }
    }

    /**
     * The text still passes through the 50-character watcher, and the cursor is then placed after
     * the last character.
     */
    public void setInputText(String showText) {
        if (etInput != null && showText != null) {
            etInput.setText(showText);
            etInput.setSelection(showText.length());
        }
    }

    public void hideInputKeyboard() {
        if (mContext == null || imm == null) {
            return;
        }
        // Toggles rather than hiding directly, so the result depends on whether the keyboard is
        // showing at that moment.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void autoShowInputKeyboard() {
        if (mHasShowInputKeyboardFirstInit || imm == null || mContext == null) {
            return;
        }

        // The flag is set before posting, so another focus change within the 500 ms delay
        // schedules nothing more.
        mHasShowInputKeyboardFirstInit = true;
        UIHandler.postDelayed(500, new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because it runs 500 ms after it was posted.
                if (mContext == null || imm == null || etInput == null) {
                    return;
                }
                imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }


    /**
     * Same delayed request as autoShowInputKeyboard but without the once-only flag; the watcher
     * calls it on every clear.
     */
    private void showInputKeyboard() {
        if (imm == null || mContext == null) {
            return;
        }

        UIHandler.postDelayed(500, new Runnable() {
            @Override
            public void run() {
                if (mContext == null || imm == null || etInput == null) {
                    return;
                }
                imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void setOnSearchOperaterCallback(SearchOperaterCallback operaterCallback) {
        this.mOperaterCallback = operaterCallback;
    }

    /**
     * Implemented by the host: onSearch gets the submitted text, which may be the hint; onCancel
     * gets the cancel tap; onClearInput gets an emptied field.
     */
    public interface SearchOperaterCallback {
        void onSearch(String searchKey);

        void onCancel();

        //输入文本被清空
        void onClearInput();
    }

    /**
     * Assigned as a field initializer, so it exists before the constructor calls init and
     * registers it.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            int length = s.length();
            // Example: pasting 60 characters keeps the first 50 and moves the cursor to position
            // 50; setText re-enters this watcher with 50 characters, which pass without another
            // cut.
            if (length > MAX_NUMBER) {
                String content = s.toString().substring(0, MAX_NUMBER);
                etInput.setText(content);
                etInput.setSelection(MAX_NUMBER);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires only when a callback is set; without one, the last search text and the
            // keyboard are left as they are.
            if (s.length() == 0 && mOperaterCallback != null) {
                mOperaterCallback.onClearInput();
                //记录上次搜索文本
                mLastSearchText = "";

                //输入内容清空后再显示一次键盘
                showInputKeyboard();
            }
        }
    };
}
