/*
 * Draws one thin progress bar per course motion, side by side across the screen, and fills them
 * second by second as the course plays. setCourseModel takes the course start and end from the
 * first and last motions and calls init. init sizes each bar by its motion's share of the course,
 * inflates it into viewList and bar, and starts the timer. The timer task runs once a second on
 * the Timer's own thread and advances the bar at index num. When a motion's time is used up, it
 * posts to UIHandler to show the hook image via showHook, move num to the next motion and reset
 * progress.
 */
package com.rennorel.android.biz.course.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.UIHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleProgressBar extends LinearLayout {

    private Context mcontext;
    private CourseModel courseModel;
    private float startTime;                                              //课程开始时间
    private float finishTime;                                             //课程结束时间
    private MotionModel motionModel;
    /**
     * Screen width in pixels, captured in init and shared out among the bars.
     */
    private int width;
    private int nowTime;                                                  //计时器当前秒数
    private int num;                                                      //动作序数
    /**
     * Finish time of the motion currently being filled; only the log line reads it.
     */
    private int number;
    private int progressbarWidth;
    private int motionNum;                                                //总的动作数
    /**
     * Each bar's maximum is its motion's length in whole seconds, truncated from the float times.
     */
    private int progressbarMax;
    /**
     * Seconds counted by the timer. For the first motion it counts from zero on the course clock.
     * For later motions it counts from zero within the motion, and it is reset to 0 when a motion
     * completes.
     */
    private int progress = 0;
    /**
     * bar and viewList are filled in the same order, so index i of either is motion i and matches
     * num.
     */
    private List<ProgressBar> bar = new ArrayList<>();
    private LinearLayout rl;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Number of extra progress timers test has started, capped at five.
     */
    private int testCount = 0;

    private List<View> viewList = new ArrayList<>();

    private AlphaAnimation mHideAnimation = null;
    private AlphaAnimation mShowAnimation = null;

    public SimpleProgressBar(Context context) {
        super(context);
        mcontext = context;
    }

    public SimpleProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mcontext = context;
    }

    public SimpleProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mcontext = context;
    }


    /**
     * Returns early on a null model, a null motion list, or a null first or last motion; then no
     * bars are built and no timer starts. An empty list skips the loop and still calls init, which
     * builds no bars.
     */
    public void setCourseModel(CourseModel courseModel) {
        if (courseModel == null) {
            return;
        }
        this.courseModel = courseModel;

        if (courseModel.motionList == null) {
            return;
        }
        motionNum = courseModel.motionList.size();
        // Only the first and last entries matter: the first supplies startTime and the last
        // supplies finishTime.
        for (int i = 0; i < courseModel.motionList.size(); i++) {
            if (i == 0) {
                if (courseModel.motionList.get(i) == null) {
                    return;
                }
                motionModel = courseModel.motionList.get(i);
                startTime = motionModel.motionStartTime;            //课程开始时间
            }
            if (i == courseModel.motionList.size() - 1) {
                if (courseModel.motionList.get(i) == null) {
                    return;
                }
                motionModel = courseModel.motionList.get(i);
                finishTime = motionModel.motionFinishTime;          //课程结束时间
            }

        }

        init();
    }

    public void init() {
        width = (int) getScreenWidth(mcontext);         //获得屏幕的宽度
        nowTime = 0;
        num = 0;

        int height = DisplayUtils.dp2px(getContext(), 2F);
        int bigHeight = DisplayUtils.dp2px(getContext(), 40F);
        int divideWidth = DisplayUtils.dp2px(getContext(), 1F);


        for (int i = 0; i < motionNum; i++) {
            motionModel = courseModel.motionList.get(i);
            // Bar width is the motion's share of finishTime times the screen width less one pixel
            // per motion. On a 1080 px screen with three motions and finishTime 60, a motion from
            // 0 to 20 gets 20 / 60 * 1077 = 359 px.
            progressbarWidth = (int) ((motionModel.motionFinishTime - motionModel.motionStartTime) / (finishTime) * (width - courseModel.motionList.size() * 1));

            View view = LayoutInflater.from(mcontext).inflate(R.layout.progressbar, null);
            ProgressBar progressbar = view.findViewById(R.id.progressbar);
            ViewGroup.LayoutParams params = progressbar.getLayoutParams();
            params.width = progressbarWidth;
            params.height = height;
            progressbar.setLayoutParams(params);

            progressbarMax = (int) (motionModel.motionFinishTime - motionModel.motionStartTime);
            progressbar.setMax(progressbarMax);
            viewList.add(view);
            bar.add(progressbar);

            // The inflated view gets the bar's width but a 40 dp height, taller than the 2 dp bar
            // inside it.
            LayoutParams parames = new LayoutParams(progressbarWidth, bigHeight);

            // A 1 dp gap goes before every bar except the first.
            if (i == 0) {
                parames.leftMargin = 0;
            } else {
                parames.leftMargin = divideWidth;
            }

            view.setLayoutParams(parames);
            addView(view);

        }

        // Counting begins as soon as the bars exist.
        startTimer();
    }

    /**
     * Each call makes a new Timer and task and overwrites the fields, so onDetachedFromWindow
     * cancels only the latest pair. The task runs at once and then every 1000 ms.
     */
    public void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                //判断是否达到课程结束时间
                if (nowTime <= finishTime) {
                    //num代表动作序数，如果大于总数则退出计时器
                    if (num >= courseModel.motionList.size()) {
                        // Once num has passed every motion, the task keeps firing but does
                        // nothing.
                        return;
                    }

                    //动作进度条设置
                    motionModel = courseModel.motionList.get(num);

                    //获得当前动作的结束时间
                    number = (int) courseModel.motionList.get(num).motionFinishTime;

                    //第一个动作
                    if (num == 0) {

                        // For the first motion, progress is the course clock. With a motion from 5
                        // to 20, the bar stays empty until progress reaches 5, then shows progress
                        // minus 5 and completes at 20.
                        progress = progress + 1;
                        //代码设置进度条的进度值
                        if (progress >= motionModel.motionStartTime && bar != null && !bar.isEmpty()) {
                            bar.get(0).setProgress(progress - (int) motionModel.motionStartTime);

                            if (progress == motionModel.motionFinishTime) {

                                // Here progress equals the motion finish time, which is at least
                                // the bar's max, so the bar is drawn full.
                                bar.get(0).setProgress(progress);
                                bar.get(0).setSecondaryProgress(progress);
                                LogHelper.i("SimpleProgressBar", "UIHandler num : " + num);
                                UIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the UI thread, so num and progress change only
                                        // when this post runs, not within the tick that posted it.
                                        showHook(num);
                                        num++;
                                        progress = 0;
                                    }
                                });

                            }
                        }

                    } else {
                        // Later motions count from zero up to the motion length, e.g. 30 ticks for
                        // a motion from 20 to 50. progress stops growing at that cap.
                        if (progress < motionModel.motionFinishTime - motionModel.motionStartTime) {
                            if (bar.size() > num) {
                                progress = progress + 1;
                                bar.get(num).setProgress(progress);

                            }
                        }
                        // When the count reaches the motion length, completion is posted to the UI
                        // thread.
                        if (progress == motionModel.motionFinishTime - motionModel.motionStartTime) {
                            LogHelper.i("SimpleProgressBar", "start showHook");

                            UIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showHook(num);

                                    // The size check keeps num from passing the last bar. If it
                                    // fails, num and progress stay as they are.
                                    if (bar.size() > num) {
                                        bar.get(num).setProgress(progress);
                                        bar.get(num).setSecondaryProgress(progress);
                                        num++;
                                        progress = 0;
                                    }

                                }
                            });


                        }
                    }
                    // nowTime advances only while it is within finishTime and motions remain.
                    nowTime++;
                    LogHelper.i("progressTime1" + number + "      " + nowTime + "    " + progress);
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);

    }


    /**
     * Cancels the Timer passed in plus the current task; the timer field itself stays set.
     */
    public void EndTimer(Timer timer) {
        timer.cancel();
        timerTask.cancel();
        timerTask = null;
    }

    /**
     * Uses the default display's metrics, so the result is the full screen width in pixels, not
     * this view's width.
     */
    public static int getScreenWidth(Context context) {                             //获得屏幕宽度
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;                                                 //获得屏幕高度：heightPixels
    }

    /**
     * Every 10 s, up to five times, starts another progress timer and bumps number. Each
     * startTimer call replaces the timer and timerTask fields with its own.
     */
    public void test() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (testCount < 5) {

                    startTimer();
                    number++;


                    testCount++;
                }
            }
        };
        timer.schedule(timerTask, 0, 10000);

    }

    /**
     * Stops the current timer and task when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }

    }

    /**
     * position is a motion index; positions outside viewList are ignored.
     */
    private void showHook(final int position){
        LogHelper.i("SimpleProgressBar", "showHook position : "+position);

        if(viewList == null || viewList.isEmpty() || viewList.size() <= position){
            return;
        }

        // The hook image is made visible, then faded from alpha 1 to 0 over 300 ms.
        View view = viewList.get(position).findViewById(R.id.iv_hook);
        view.setVisibility(VISIBLE);

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(
                viewList.get(position).findViewById(R.id.iv_hook),
                "Alpha",
                1,
                0);
        AnimatorSet at = new AnimatorSet();
        at.playTogether(oa1);
        at.setDuration(300);
        at.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                if(viewList.size() > position){
                    // Whether the fade ends or is cancelled, the hook view is passed to removeView
                    // on this layout.
                    removeView(viewList.get(position).findViewById(R.id.iv_hook));
                }

                LogHelper.i("SimpleProgressBar","showHook,alpha,end");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if(viewList.size() > position){
                    removeView(viewList.get(position).findViewById(R.id.iv_hook));
                }

                LogHelper.i("SimpleProgressBar","showHook,alpha,end");

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        at.start();
    }
}
