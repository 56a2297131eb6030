/*
 * Shows and hides a blocking progress dialog in response to LoadingEvent posts or direct calls,
 * using the FragmentManager stored by onCreate. Callers pair onCreate with onDestroy to start and
 * stop receiving events. The dialog is created in the constructor when asked for, otherwise on the
 * first show.
 */
package com.rennorel.android.biz.course.controller.course;

import androidx.fragment.app.FragmentManager;

import com.rennorel.android.biz.course.view.TextRoundProgressDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CourseDetailController {

    private static final String TAG = "CourseDetailController";

    /**
     * 控制菊花显示
     */
    private TextRoundProgressDialog loadingDialog;

    private FragmentManager fragmentManager;

    public CourseDetailController() {
        this(false);
    }

    /**
     * Building the dialog here is optional; showLoading creates one on demand if this step was
     * skipped.
     */
    public CourseDetailController(boolean showDialog) {
        if(showDialog && loadingDialog == null) {
            loadingDialog = new TextRoundProgressDialog();
        }
    }

    public void onCreate(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        EventBusManager.register(this);
    }

    public void onDestroy() {
        EventBusManager.unregister(this);
    }

    private void showLoading(FragmentManager fm) {
        if(loadingDialog == null) {
            loadingDialog = new TextRoundProgressDialog();
        }
        // isAdded stops the same fragment from being shown twice. executePendingTransactions
        // commits the show at once, so an event arriving right after sees it as added.
        if(!loadingDialog.isAdded()) {
            loadingDialog.show(fm, TextRoundProgressDialog.class.getSimpleName());
            fm.executePendingTransactions();
        }
    }

    private void hideLoading() {
        if(loadingDialog != null){
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the host
            // has saved its state.
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    public void handleLoadingEvent(EventBusEvents.LoadingEvent event, FragmentManager fm) {
        LogHelper.i(TAG, "handleLoadingEvent");
        if (event.isLoading) {
            showLoading(fm);
        } else {
            hideLoading();
        }
    }

    public void handleLoadingEvent(boolean isLoading, FragmentManager fm) {
        LogHelper.i(TAG, "handleLoadingEvent");
        if (isLoading) {
            showLoading(fm);
        } else {
            hideLoading();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.LoadingEvent event) {
        // onCreate sets fragmentManager before registering, so it is available whenever this runs.
        handleLoadingEvent(event, fragmentManager);
    }

}
