/*
 * Opens each offline course page as an activity and keeps one course page alive by remembering the
 * simple class name of the last page opened. Every enter method starts its activity first, adding
 * FLAG_ACTIVITY_NEW_TASK when given an Application context. It then calls finishLastPage, which
 * posts a YSXJFinishPageEvent naming the previous page. The more dialogs shown over an activity
 * are kept in a list so hideMoreScene can dismiss all of them at once. reset clears both pieces of
 * state without touching open pages or dialogs.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.biz.course.justdance.battle.offline.page.YSXJCourseActivity;
import com.rennorel.android.biz.course.justdance.battle.offline.page.YSXJGuideActivity;
import com.rennorel.android.biz.course.justdance.battle.offline.page.YSXJPutPatternActivity;
import com.rennorel.android.biz.course.justdance.battle.offline.page.YSXJReportActivity;
import com.rennorel.android.biz.course.justdance.battle.offline.page.YSXJRoomActivity;
import com.rennorel.android.biz.course.justdance.battle.offline.page.YSXJScanQRCodeActivity;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.course.view.YSXJMoreDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class YSXJCourseSceneController implements IYSXJCourseSceneController {
    private static final String TAG = "YSXJCourseSceneController";
    /**
     * Simple class name of the page opened last; it is null before the first scene entry and after
     * reset, and then finishLastPage posts no finish event.
     */
    private String lastPageName;
    /**
     * Every more dialog shown since the last hide or reset, so one hideMoreScene call dismisses
     * dialogs stacked by repeated pauses.
     */
    private List<MoreDialog> dialogList = new ArrayList<>();

    @Override
    public void showMoreScene(AppCompatActivity activity, MoreDialog.MoreListener listener) {
        MoreDialog moreDialog = new YSXJMoreDialog();
        moreDialog.setListener(listener);
        moreDialog.show(activity.getSupportFragmentManager(), YSXJMoreDialog.class.getSimpleName());
        if (dialogList != null) {
            dialogList.add(moreDialog);
        }
    }

    @Override
    public void hideMoreScene() {
        if (dialogList == null || dialogList.isEmpty()) {
            return;
        }
        // Dialogs that are no longer added are skipped here but still dropped by the clear below.
        for (MoreDialog dialog : dialogList) {
            if (dialog != null && dialog.isAdded()) {
                // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws
                // once the host activity has saved its state; the listener is then cleared so the
                // dialog no longer calls back.
                dialog.dismissAllowingStateLoss();
                dialog.setListener(null);
            }
        }
        dialogList.clear();
    }

    @Override
    public void enterRoomScene(Context context) {
        Intent intent = new Intent(context, YSXJRoomActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context,
        // so only an Application context gets it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        finishLastPage(YSXJRoomActivity.class.getSimpleName());
    }

    @Override
    public void enterGuideScene(Context context) {
        LogHelper.i(TAG, "YSXJCourseSceneController enterGuideScene lastPageName ： " + lastPageName);
        // Only this scene skips a repeat entry; the others start a second instance of the same
        // page when it is already the last one, and finishLastPage then posts nothing.
        if (YSXJGuideActivity.class.getSimpleName().equals(lastPageName)) { //如果是当前页，直接返回
            return;
        }
        Intent intent = new Intent(context, YSXJGuideActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        finishLastPage(YSXJGuideActivity.class.getSimpleName());
    }

    @Override
    public void enterScanScene(Context context) {
        Intent intent = new Intent(context, YSXJScanQRCodeActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        finishLastPage(YSXJScanQRCodeActivity.class.getSimpleName());
    }

    @Override
    public void enterCourseMainScene(Context context) {
        Intent intent = new Intent(context, YSXJCourseActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        finishLastPage(YSXJCourseActivity.class.getSimpleName());
    }

    @Override
    public void enterPuttingPatternScene(Context context) {
        Intent intent = new Intent(context, YSXJPutPatternActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        finishLastPage(YSXJPutPatternActivity.class.getSimpleName());
    }

    @Override
    public void enterCourseReportScene(Context context) {
        Intent intent = new Intent(context, YSXJReportActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("route", "dance/getReportModel");
        context.startActivity(intent);

        finishLastPage(YSXJReportActivity.class.getSimpleName());
    }

    /**
     * 如果起始页和当前页不是同一个页面，结束掉上一个页面
     */
    private void finishLastPage(String className) {
        // Example: lastPageName is YSXJGuideActivity and enterScanScene runs, so a finish event
        // naming YSXJGuideActivity is posted and lastPageName becomes YSXJScanQRCodeActivity; with
        // the same name on both sides nothing is posted.
        if (!TextUtils.isEmpty(lastPageName)) {
            LogHelper.i("WRTAG", "finishLastPage lastPageName " + lastPageName + " className : " + className);
            if (!className.equals(lastPageName)) {
                EventBusEvents.YSXJFinishPageEvent event = new EventBusEvents.YSXJFinishPageEvent();
                event.className = lastPageName;
                EventBusManager.post(event);
            }
        }
        // Recorded even when no event was posted, so the first page entered after reset becomes
        // the page that later scenes finish.
        lastPageName = className;
    }

    /**
     * Forgets the last page and the dialog references without finishing or dismissing anything, so
     * the next scene entry posts no finish event.
     */
    public void reset() {
        LogHelper.i("WRTAG", "YSXJCourseSceneController reset");
        lastPageName = null;
        if (dialogList != null) {
            dialogList.clear();
        }
    }

    public String getLastPageName() {
        return lastPageName;
    }
}
