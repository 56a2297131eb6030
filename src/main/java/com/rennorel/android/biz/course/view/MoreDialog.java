/*
 * Shows a full-screen pause menu with continue, next and exit buttons and passes the choice to a
 * MoreListener. Continue and exit go through the public doOnContinue and doOnExit methods, which
 * both dismiss the menu before calling the listener, so subclasses can override them. Next always
 * dismisses the menu and calls onNext directly. The empty trackGIO methods are hooks that run on
 * show, continue and exit. The back key is routed to doOnContinue because the dialog itself is not
 * cancelable.
 */
package com.rennorel.android.biz.course.view;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.view.BizDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 训练暂停时的更多菜单：继续、下一个、退出。点继续或下一个会关闭菜单后回调，
 * 点退出交给 doOnExit（默认关闭菜单后回调 onExit，子类可先弹确认）。
 * 菜单不能点外部取消，返回键等同继续。
 */
public class MoreDialog extends BizDialogFragment {

    public interface MoreListener {
        void onNext();

        void onContinue();

        void onExit();
    }

    protected MoreListener listener;
    /**
     * Kept so setHideNext can be called before the view exists; initView applies it.
     */
    private boolean hideNext;
    /**
     * Stays null until initView runs, which is why setHideNext checks it.
     */
    private View vNext;

    public void setListener(MoreListener listener) {
        this.listener = listener;
    }

    public void setHideNext(boolean hideNext) {
        this.hideNext = hideNext;
        if (vNext != null) {
            vNext.setVisibility(hideNext ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.dialog_course_more;
    }

    /**
     * 菜单按钮的排列：竖屏纵向排列，横屏横向排列
     */
    protected int getOrientation() {
        // Returns landscape here, so initView lays the buttons out horizontally; only an override
        // that returns portrait gives a vertical column.
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps and the default back handling do not dismiss the menu; back is handled in
        // onStart instead.
        setCancelable(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        trackGIOSW();
    }

    public void initView(View view) {
        LinearLayout llButtons = view.findViewById(R.id.ll_more_buttons);
        if (llButtons != null) {
            llButtons.setOrientation(getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        vNext = view.findViewById(R.id.tv_more_next);
        // Applies a value that was set before the view was created.
        setHideNext(hideNext);
        view.findViewById(R.id.tv_more_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                trackGIOContinue();
                doOnContinue();
            }
        });
        vNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Dismisses with state loss allowed, so the click still closes the menu when the
                // state may already be saved.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onNext();
                }
            }
        });
        view.findViewById(R.id.tv_more_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                trackGIOExit();
                doOnExit();
            }
        });
    }

    public void doOnContinue() {
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onContinue();
        }
    }

    public void doOnExit() {
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onExit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the dialog window to fill the screen on every start.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Continue fires only on key up; the key down event is also consumed by the return
            // below, so back never reaches the dialog's own handling.
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP) {
                doOnContinue();
                return true;
            }
            return keyCode == android.view.KeyEvent.KEYCODE_BACK;
        });
    }

    public void trackGIOSW() {
    }

    public void trackGIOExit() {
    }

    public void trackGIOContinue() {
    }
}
