/*
 * Shows one motion's demo before training. initData reads the current motion from CourseService,
 * fills the title, name and description, starts the demo video and opening audio, and runs a
 * countdown in one-second ticks. The countdown's end, the skip button and the back key all call
 * complete(). complete() runs once: it stops the timer and video, finishes the page and tells
 * CourseService the animation finished. Subclasses override trackGIO, showTitle and getCountdown;
 * motionModel and the text views are protected for their use.
 */
package com.rennorel.android.biz.course.page.display;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.model.AudioModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.CountDownHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.core.VideoViewManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 动作演示：播放动作示范视频和开场音频，倒计时（videoCountdown 秒，默认 5 秒）结束或点跳过后
 * 通知 CourseService 演示完成，进入站位。
 */
public class DisplayActivity extends BaseActivity {
    private static final String TAG = "DisplayActivity";
    private static final int DEFAULT_COUNTDOWN = 5;

    protected MotionModel motionModel;
    protected TextView tvTitle;
    protected TextView tvName;
    protected TextView tvDescription;
    protected TextView tvCountdown;
    private VideoView vvDisplay;
    private CountDownHelper countDownHelper;
    /**
     * Makes sure the timer, the skip button and the back key report completion to CourseService
     * only once between them.
     */
    private boolean isCompleted;

    @Override
    public int getRootLayout() {
        return R.layout.activity_display;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation follows the current motion and is requested before super.onCreate.
        setRequestedOrientation(CourseService.getInstance().isCurrentMotionPortrait()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        hideStatusBarMode();
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        tvTitle = findViewById(R.id.tv_display_title);
        tvName = findViewById(R.id.tv_display_motion_name);
        tvDescription = findViewById(R.id.tv_display_description);
        tvCountdown = findViewById(R.id.tv_display_countdown);
        vvDisplay = findViewById(R.id.vv_display);
        findViewById(R.id.tv_display_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                complete();
            }
        });
    }

    @Override
    public void initData() {
        motionModel = CourseService.getInstance().currentMotion();
        if (motionModel == null) {
            // With no current motion, the page closes before any countdown starts, so
            // CourseService is never told of completion.
            finish();
            return;
        }
        trackGIO();
        showTitle();
        tvName.setText(motionModel.motionName);
        // A null description shows as empty text.
        tvDescription.setText(motionModel.description == null ? "" : motionModel.description);
        // The video plays only when a file id is present; the countdown runs either way.
        if (motionModel.video != null && !TextUtils.isEmpty(motionModel.video.ossFileId)) {
            VideoViewManager.start(this, vvDisplay, motionModel.video.ossFileId, true);
        }
        playAudio(motionModel.videoStartAudio);
        startCountdown(getCountdown());
    }

    protected void trackGIO() {
        GIOManager.track("client_maincourse_display_sw");
    }

    /**
     * 标题：第几个动作 / 共几个
     */
    protected void showTitle() {
        // The index counts only motions shown in the course, so the total below counts the same
        // way. For index 1 with 4 shown motions, the title is formatted with 2 and 4.
        int index = CourseService.getInstance().getCurrentMotionIndexWithoutNotShowInCourse();
        int total = 0;
        if (CourseService.getInstance().currentCourse() != null && CourseService.getInstance().currentCourse().motionList != null) {
            for (MotionModel model : CourseService.getInstance().currentCourse().motionList) {
                // Null entries and motions not shown in the course are skipped.
                if (model != null && model.showInCourse) {
                    total++;
                }
            }
        }
        // A negative index or a total of zero falls back to the plain title.
        if (index >= 0 && total > 0) {
            tvTitle.setText(getString(R.string.display_motion_index, index + 1, total));
        } else {
            tvTitle.setText(R.string.display_motion_title);
        }
    }

    protected int getCountdown() {
        // A zero or negative videoCountdown uses 5 seconds.
        return motionModel.videoCountdown > 0 ? motionModel.videoCountdown : DEFAULT_COUNTDOWN;
    }

    private void startCountdown(int seconds) {
        // The full count is shown at once, before the first tick.
        tvCountdown.setText(String.valueOf(seconds));
        countDownHelper = new CountDownHelper();
        // Ticks every 1000 ms for seconds*1000 ms; the long literal keeps the product from
        // overflowing int.
        countDownHelper.start(seconds * 1000L, 1000, new CountDownHelper.CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up so 0 never shows early: 4200 ms left shows 5, and 4000 ms shows 4.
                tvCountdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                complete();
            }
        });
    }

    private void playAudio(AudioModel audioModel) {
        if (audioModel == null) {
            return;
        }
        // Type 3 plays by ossFileId through startByFile. Any other type plays a raw resource
        // looked up by audioFileName.
        if (audioModel.audioType == 3) {
            MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), audioModel.ossFileId);
        } else {
            MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(),
                    CommonFactory.getRawId(BizApplication.getInstance(), audioModel.audioFileName));
        }
    }

    private void complete() {
        if (isCompleted) {
            return;
        }
        isCompleted = true;
        // release() runs before the callback, so the timer and video are already stopped and the
        // page is finishing when CourseService moves on.
        release();
        CourseService.getInstance().animationPlayingCompleted();
    }

    @Override
    public void release() {
        // Stopping the timer keeps later ticks from touching views after the page is gone.
        if (countDownHelper != null) {
            countDownHelper.stop();
            countDownHelper = null;
        }
        if (vvDisplay != null) {
            vvDisplay.stopPlayback();
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * 返回键跳过演示
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back skips the demo instead of leaving the page without telling CourseService.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            complete();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stops the timer when the page is destroyed without complete(), for example after
        // the early finish in initData.
        if (countDownHelper != null) {
            countDownHelper.stop();
            countDownHelper = null;
        }
    }
}
