/*
 * Runs a roughly three-second "building your plan" screen. onStart starts a 10 ms Timer that
 * advances the progress ring, the percentage text and a checklist of step texts. Over the same
 * 3000 ms a mask image is stretched horizontally, and when that animation ends the next page
 * opens. The slim-plan strategy from RobustParser is read in two places that must agree: initView
 * picks the last step text and hint, and the animation end picks which selection activity to
 * start.
 */
package com.rennorel.android.biz.plan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.view.TextRoundProgress;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.UIHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description:定制计划的生成动画页
 */
public class MakePlanAnimationFragment extends BaseFragment {
    private static final String TAG = MakePlanAnimationFragment.class.getSimpleName();
    /**
     * Total length in progress units, where each 10 ms tick adds 10. It is also the progress bar's
     * max, so the ring is full exactly at 3000.
     */
    private static final int COUNTDOWN_DURATION = 3000;
    private TextRoundProgress progressBar;
    private TextView tvProcess;
    private ImageView ivCompleteMask;
    private Timer timer;
    private RecyclerView rvTextList;//文本列表
    private List<String> textList;
    private MakePlanTextAdapter adapter;
    /**
     * Elapsed ticks times 10, clamped to COUNTDOWN_DURATION. It is only changed inside the posted
     * Runnable.
     */
    private int currentProgress;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_make_plan_animation;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.pb_make_plan_process);
        tvProcess = view.findViewById(R.id.tv_make_plan_process);
        ivCompleteMask = view.findViewById(R.id.iv_user_dance_level_complete_mask);
        rvTextList = view.findViewById(R.id.rv_make_plan_list);
        TextView tvCompleteHint = (TextView) view.findViewById(R.id.tv_user_dance_level_complete);
        ViewHelper.setTextFontType(tvProcess);//设置字体
        //文本列表，根据返回的plan策略决定显示哪种样式
        textList = Arrays.asList("正在分析你的运动能力", "正在估计你的代谢水平", "正在比对与你相似的用户", "正在匹配训练内容");
        // Strategies 0 and 2 swap the last step for coach matching and change the hint. The same
        // test in startAnim decides which activity follows, so both checks must change together.
        if (RobustParser.getInstance().getSlimPlanStrategy() == 0
                || RobustParser.getInstance().getSlimPlanStrategy() == 2) {
            textList = Arrays.asList("正在分析你的运动能力", "正在估计你的代谢水平", "正在比对与你相似的用户", "正在匹配专属教练");
            tvCompleteHint.setText("正在匹配专属教练...");
        }
        rvTextList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MakePlanTextAdapter(getContext(), textList);
        rvTextList.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        startCountdown();
        startAnim();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops further ticks once the fragment is stopped. timer is null only if onStop runs
        // before any onStart.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * 动画进度条初始化数值，总时长3s
     */
    private void startCountdown() {
        //设置最大数值
        progressBar.setMax(COUNTDOWN_DURATION);
        // Reset on every onStart, so coming back to the fragment restarts the count from zero with
        // a new Timer.
        currentProgress = 0;
        // 更新时间间隔，计时器
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own background thread, so the view updates are
                // handed to UIHandler instead of being done here.
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentProgress += 10;//计时器的间隔时长，10ms
                        if (currentProgress > COUNTDOWN_DURATION) currentProgress = COUNTDOWN_DURATION;
                        progressBar.setProgress(currentProgress);//更新进度
                        // The percentage is progress / 30, so 3000 maps to 100 and the text
                        // changes every third tick; for example, progress 1500 shows "50%".
                        if (currentProgress % 30 == 0)
                            tvProcess.setText(String.format(Locale.getDefault(), "%d%s", currentProgress / 30, "%"));
                        // Every 500 units one more step row is marked. index goes from -1 to 0 at
                        // 500, 1 at 1000, 2 at 1500, 3 at 2000 and 4 at 2500. At 3000 the size
                        // check stops it, and since progress stays clamped at 3000, later ticks
                        // change nothing.
                        if (currentProgress % 500 == 0) {
                            if (adapter.index < textList.size()) {
                                adapter.index = adapter.index + 1;
                                // Only the newly reached row is rebound; earlier rows already show
                                // the completed style.
                                adapter.notifyItemChanged(adapter.index);
                            }
                        }
                    }
                });
            }
        }, 0, 10);
    }

    /**
     * 遮罩横向缩放动画，结束后进入计划选择页
     */
    private void startAnim() {
        // The mask grows along x from its own width to 640 times it, over the same 3000 ms as the
        // countdown, so both finish together.
        ObjectAnimator bgAnimationX = ObjectAnimator.ofFloat(ivCompleteMask, "scaleX", 1, 640);
        AnimatorSet set_bottom = new AnimatorSet();
        set_bottom.play(bgAnimationX);
        set_bottom.setDuration(3000);
        set_bottom.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // getContext() is null once the fragment is detached, so no activity is started if
                // the user left before the animation ended.
                if (getContext() != null) {
                    if (RobustParser.getInstance().getSlimPlanStrategy() == 0
                            || RobustParser.getInstance().getSlimPlanStrategy() == 2) {
                        SlimPlanSelectCoachActivity.start(getActivity(), SlimPlanSelectCoachActivity.class);
                    } else {
                        SlimPlanSelectActivity.start(getActivity(), SlimPlanSelectActivity.class);
                    }
                }
            }
        });
        set_bottom.start();
    }


    /**
     * 生成步骤文本列表的适配器
     */
    private class MakePlanTextAdapter extends BaseRVAdapter<String> {
        public MakePlanTextAdapter(Context context, List<String> dataList) {
            super(context, dataList);
        }

        /**
         * Highest row position already completed, where -1 means no row is checked yet. Only the
         * outer fragment's countdown advances it.
         */
        public int index = -1;//记录当前进度

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, final int position) {
            final String item = mDataList.get(position);
            TextView tvItem = (TextView) holder.getView(R.id.tv_item_make_plan_text);
            tvItem.setText(item);
            setTagStatus(tvItem, position);
        }

        /**
         * 设置文字颜色及参数标识
         *
         * @param tvItem
         * @param index  该参数在list中的位置，与当前进度对应
         */
        private void setTagStatus(TextView tvItem, int index) {
            // Rows at or before the completed position are black with the selected tick icon;
            // later rows are gray with the unselected icon.
            if (index <= this.index) {
                tvItem.setTextColor(mContext.getResources().getColor(R.color.black));
                tvItem.setCompoundDrawablesWithIntrinsicBounds(mContext.getDrawable(R.drawable.icon_make_plan_duigou_selected), null, null, null);
            } else {
                tvItem.setTextColor(mContext.getResources().getColor(R.color.gray_cccccc));
                tvItem.setCompoundDrawablesWithIntrinsicBounds(mContext.getDrawable(R.drawable.icon_make_plan_duigou_unselect), null, null, null);
            }
        }

        @Override
        public int getItemLayout() {
            return R.layout.item_make_plan_text;
        }
    }

}
