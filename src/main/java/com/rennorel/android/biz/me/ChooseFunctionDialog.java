/*
 * A dialog fragment shown at the bottom of the screen that lists text options in a vertical
 * RecyclerView, with a cancel row beneath them. Callers must configure it before it is shown
 * through setChooseItem, setCanelText and setSpecialTextColor, because initView reads those fields
 * once when it builds the adapter. A tap on an option forwards its index to OptionItemListener,
 * and the wrapper listener here does not dismiss the dialog. The cancel row notifies
 * CancelListener and then dismisses. The tag fields and the first-comment position carry caller
 * context for one showing and are reset on dismissAllowingStateLoss and on onDetach.
 */
package com.rennorel.android.biz.me;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.me.adapter.ChooseFunctionAdapter;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

//弹出选项
public class ChooseFunctionDialog extends AnimDialogFragment {

    private List<String> listOptationsText;//列表选项
    private String canelText;//取消文字
    private OptionItemListener optionItemListener;
    /**
     * Index of the row given a custom text color; used only when specialTextColor is non-empty.
     */
    private int specialTextColorPosition;
    private String specialTextColor;
    /**
     * Caller-owned values that this class never reads; they return to these defaults on dismissal
     * and detach.
     */
    private int mTagInt = -1;
    private Object mTagObj = null;
    private boolean mTagBoolean = false;
    private int mFirstCommentPosition = -1;
    private CancelListener cancellistener;

    @Override
    protected int getRootLayout() {
        return R.layout.fragment_choose_function_dialog;
    }

    @Override
    protected void initView(View rootView) {
        // 布局管理器
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_optations);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        TextView tvCancel = rootView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The listener is optional; the dialog is dismissed whether or not one is set.
                if(cancellistener != null){
                    cancellistener.onCancelClick();
                }
                dismissAllowingStateLoss();
            }
        });

        // Null or empty cancel text keeps the layout's default label.
        if (!TextUtils.isEmpty(canelText))
            tvCancel.setText(canelText);


        ChooseFunctionAdapter adapter = new ChooseFunctionAdapter(getContext(), listOptationsText);
        adapter.setOptationItemClickListener(new ChooseFunctionAdapter.OptationItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The index goes straight through; with no listener set, a tap does nothing here.
                if (optionItemListener != null)
                    optionItemListener.onItemClick(position);
            }
        });
        if (!TextUtils.isEmpty(specialTextColor))
            adapter.setSpecialTextColor(specialTextColorPosition, specialTextColor);
        recyclerView.setAdapter(adapter);
    }

    public void setCanelText(String canelText) {
        this.canelText = canelText;
    }


    /**
     * Appends to the existing list instead of replacing it, so a second call on the same instance
     * shows both sets; the list is created on first use.
     */
    public void setChooseItem(List<String> listOptionsText, OptionItemListener optionItemListener) {
        if (listOptationsText == null)
            listOptationsText = new ArrayList<>();

        listOptationsText.addAll(listOptionsText);
        this.optionItemListener = optionItemListener;
    }


    public void setSpecialTextColor(int specialTextColorPosition, String specialTextColor) {
        // Takes effect only if set before initView builds the adapter.
        this.specialTextColorPosition = specialTextColorPosition;
        this.specialTextColor = specialTextColor;
    }

    public void setFirstCommentPosition(int firstCommentPosition) {
        this.mFirstCommentPosition = firstCommentPosition;
    }

    public int getFirstCommentPosition() {
        return mFirstCommentPosition;
    }

    public void setTagInt(int tagInt) {
        this.mTagInt = tagInt;
    }

    public int getTagInt() {
        return mTagInt;
    }

    public void setTagObject(Object tagObj) {
        this.mTagObj = tagObj;
    }

    public Object getTagObject() {
        return mTagObj;
    }

    public void setTagBoolean(boolean tagBoolean) {
        this.mTagBoolean = tagBoolean;
    }

    public boolean getTagBoolean() {
        return mTagBoolean;
    }

    public void setCancelListener(CancelListener listener){
        this.cancellistener = listener;
    }

    public interface OptionItemListener {
        void onItemClick(int position);
    }

    public interface CancelListener{
        void onCancelClick();
    }

    @Override
    protected int getDialogAnimationRes() {
        return R.style.animate_dialog;
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        // The tag values are reset after the dismissal so a reused instance starts from the
        // defaults.
        mTagInt = -1;
        mTagObj = null;
        mTagBoolean = false;
        mFirstCommentPosition = -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset here as well, so the defaults come back even when the fragment leaves without
        // dismissAllowingStateLoss.
        mTagInt = -1;
        mTagObj = null;
        mTagBoolean = false;
        mFirstCommentPosition = -1;
    }
}
