/*
 * Runs the dance page of a TV battle. A portrait camera fragment passes every frame to the
 * YSXJCourseService singleton, and EventBus events drive the UI. Sticky state-info events, checked
 * against the state that YSXJServerStateManager holds, set the status text and decide whether the
 * cancel-ready button shows. Score events fill the score and combo labels, and a finish event
 * naming this class closes the page. Subscribers receive events only between the register call in
 * onCreate and the unregister call in onDestroy. The back key and the more dialog's exit both open
 * the abort alert instead of closing the page directly.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.page.YSBSCameraFragment;
import com.rennorel.android.biz.course.justdance.battle.offline.model.WSDanceScoreModel;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJCourseState;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJServerStateManager;
import com.rennorel.android.biz.course.justdance.battle.offline.view.YSXJAlertHelper;
import com.rennorel.android.biz.course.justdance.solo.page.portrait.YSJDPortraitCameraFragment;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.PageManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 电视斗舞的跳舞页：视频在电视上播放，手机只用相机看人。相机帧交给 YSXJCourseService（斗舞控制器按电视的
 * 时间轴打分，得分和骨骼经 websocket 发给电视），页面显示电视的状态（等待开始、倒计时、跳舞中）和自己的得分。
 */
public class YSXJCourseActivity extends BaseActivity {
    private static final String TAG = "YSXJCourseActivity";

    private TextView tvState;
    private TextView tvScore;
    private TextView tvCombo;
    private TextView tvCancelReady;
    /**
     * Kept so that permission results can be forwarded to the camera; it is set once, in initView.
     */
    private YSBSCameraFragment mCameraFragment;

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysxj_course;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBarMode();
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tvState = findViewById(R.id.tv_ysxj_course_state);
        tvScore = findViewById(R.id.tv_ysxj_course_score);
        tvCombo = findViewById(R.id.tv_ysxj_course_combo);
        tvCancelReady = findViewById(R.id.tv_ysxj_course_cancel_ready);
        tvCancelReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The fast double-click guard is keyed by this view's id, so a quick second tap
                // does not send cancelReady twice.
                if (DisplayUtils.isFastDoubleClickNew(tvCancelReady.getId())) {
                    return;
                }
                YSXJCourseService.getInstance().cancelReady();
            }
        });
        findViewById(R.id.iv_ysxj_course_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                showMore();
            }
        });

        // The fragment is built as the portrait subclass but held as the base type, because only
        // the frame listener and permission forwarding are used here.
        YSBSCameraFragment cameraFragment = new YSJDPortraitCameraFragment();
        mCameraFragment = cameraFragment;
        // The listener touches no views and only hands the frame to the service, so frames are
        // never switched onto the main thread.
        cameraFragment.setFrameListener(new YSBSCameraFragment.FrameListener() {
            @Override
            public void onFrame(ProxyFrame frame) {
                // 相机线程：2 为竖屏
                YSXJCourseService.getInstance().didUpdateImage(frame, 2);
            }
        });
        PageManager.addFragment(cameraFragment, getSupportFragmentManager(), R.id.fl_ysxj_camera_container);
        // The initial label comes straight from the state manager, so it is already correct before
        // any event arrives.
        showState(YSXJServerStateManager.getInstance().getCurBattleState());
    }

    private void showMore() {
        // The service pauses play and shows the more dialog; continue and exit resume play, while
        // onNext does nothing.
        YSXJCourseService.getInstance().pausePlay(this, new MoreDialog.MoreListener() {
            @Override
            public void onNext() {
            }

            @Override
            public void onContinue() {
                YSXJCourseService.getInstance().resumePlay();
            }

            @Override
            public void onExit() {
                // Play resumes before the abort alert appears, so choosing to continue in that
                // alert leaves the dance already running.
                YSXJCourseService.getInstance().resumePlay();
                showAbort();
            }
        });
    }

    private void showAbort() {
        // The positive button only closes the alert. Only the negative button ends the dance,
        // through the service's exitDancePage, which is left to close the pages.
        YSXJAlertHelper.showAbortPlay(this, new AlertManager.AlertListener() {
            @Override
            public void onPositive() {
                // 继续
            }

            @Override
            public void onNegative() {
                // 退出
                YSXJCourseService.getInstance().exitDancePage();
            }
        });
    }

    /**
     * 2000 倒计时，3000 跳舞中；其余（还没开始）为等待电视开始，此时可以取消准备回到房间
     */
    private void showState(int battleState) {
        // The cancel-ready button is visible only in the final else branch, so any unrecognised
        // state code also shows the waiting text together with the button.
        if (battleState == YSXJCourseState.Battle.STATE_CODE_LOCK) {
            tvState.setText(R.string.ysxj_course_countdown);
            tvCancelReady.setVisibility(View.GONE);
        } else if (battleState == YSXJCourseState.Battle.STATE_CODE_PLAY) {
            tvState.setText(R.string.ysxj_course_dancing);
            tvCancelReady.setVisibility(View.GONE);
        } else {
            tvState.setText(R.string.ysxj_course_waiting);
            tvCancelReady.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSXJCourseStateInfoEvent event) {
        // The isFinishing check also covers a sticky event delivered while the page is closing.
        if (event == null || event.info == null || isFinishing()) {
            return;
        }
        int state = event.info.serverState;
        // The event's own code acts only as a trigger for lock and play; any other code, such as a
        // disconnect, leaves the label unchanged on this page.
        if (state == YSXJCourseState.Battle.STATE_CODE_LOCK || state == YSXJCourseState.Battle.STATE_CODE_PLAY) {
            // 粘性事件可能是上一轮的，以电视当前的状态为准
            showState(YSXJServerStateManager.getInstance().getCurBattleState());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSXJDanceScoreEvent event) {
        WSDanceScoreModel model = event.scoreModel;
        if (model == null || isFinishing()) {
            return;
        }
        LogHelper.i(TAG, "groove " + model.grooveIndex + " score " + model.score + " total " + model.totalScore);
        // The total score is rounded up before display, so 87.2 shows as 88; the combo count is
        // shown as it arrives. Both use the default locale's format.
        tvScore.setText(String.format(Locale.getDefault(), getString(R.string.ysxj_course_score), (int) Math.ceil(model.totalScore)));
        tvCombo.setText(String.format(Locale.getDefault(), getString(R.string.ysxj_course_combo), model.comboCount));
    }

    @Subscribe
    public void onEvent(EventBusEvents.YSXJFinishPageEvent event) {
        // Finish events are broadcast with a class name, and only one that matches TAG closes this
        // page. With no threadMode, it runs on the posting thread.
        if (TAG.equals(event.className)) {
            finish();
        }
    }

    /**
     * 相机权限由相机向本页申请，授权后交给相机页重新打开相机
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The isAdded check keeps results away from a fragment that is not attached.
        if (mCameraFragment != null && mCameraFragment.isAdded()) {
            mCameraFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and turned into the abort alert, so the key never closes the page by
        // itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showAbort();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Events stop arriving only from this point, after super.onDestroy has run.
        EventBusManager.unregister(this);
    }
}
