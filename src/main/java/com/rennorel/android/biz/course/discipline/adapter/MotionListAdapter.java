/*
 * Lists MotionModel rows with image, name and countdown, and lets a tap expand an inline panel
 * that downloads the motion's resources through CloudDownLoadManager and then plays its video
 * muted. Only one row can be open at a time. The tap handler sets isExpanded and records that
 * row's panel, video view and arrow in the cur fields. collapse() uses those fields to fold the
 * panel, stop playback and clear isExpanded once the fold finishes, and the host must call it
 * before another row will expand. A registered OnExpandListener learns the opened row's window
 * position.
 */
package com.rennorel.android.biz.course.discipline.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.view.ExpandableLayout;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.VideoViewManager;
import com.rennorel.android.download.CloudDownLoadListener;
import com.rennorel.android.download.CloudDownLoadManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class MotionListAdapter extends BaseRVAdapter<MotionModel> {

    private static final String TAG = "MotionListAdapter";

    private OnExpandListener onExpandListener;
    private ExpandableLayout curElMotionDetail;
    private VideoView curVideoView;
    private ImageView curImageView;
    private CloudDownLoadManager mCloudDownLoadManager;
    /**
     * Set by both constructors and cast to Activity when loading images, so the adapter must be
     * created with an Activity context.
     */
    private Context mContext;

    /**
     * True from the moment a row expands until collapse() sees its panel fully folded; while true,
     * every row tap is ignored.
     */
    private boolean isExpanded;
    /**
     * Stays 0 with the two-argument constructor; 6 switches the detail text to videoCountdown.
     */
    private int courseStyle;

    public MotionListAdapter(Context context, List<MotionModel> list) {
        super(context, list);
        mContext = context;
    }

    public MotionListAdapter(Context context, List<MotionModel> list, int courseStyle) {
        super(context, list);
        mContext = context;
        this.courseStyle = courseStyle;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_motion_list;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        final MotionModel model = mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        ImageView ivMotion = (ImageView) holder.getView(R.id.iv_item_motion_list);
        TextView tvName = (TextView) holder.getView(R.id.tv_item_motion_list_name);
        TextView tvDetail = (TextView) holder.getView(R.id.tv_item_motion_list_detail);
        final VideoView vvMotionDetail = (VideoView) holder.getView(R.id.vv_motion_detail);
        final ExpandableLayout elMotionDetail = (ExpandableLayout) holder.getView(R.id.el_motion_detail);
        final ProgressBar progressBar = (ProgressBar) holder.getView(R.id.vv_progressbar);
        final View viewCover = (View) holder.getView(R.id.view_cover);
        final ImageView ivArrow = (ImageView) holder.getView(R.id.iv_arrow);
        // 视频大小为 16:9
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 9 *
                ScreenUtils.getScreenWidth(mContext) / 16);
        layoutParams.gravity = Gravity.CENTER;
        // One LayoutParams object sizes both video and cover to full width and a 16:9 height from
        // the screen width, using integer division: a 1080 px screen gives 9*1080/16 = 607 px.
        vvMotionDetail.setLayoutParams(layoutParams);
        viewCover.setLayoutParams(layoutParams);
        if (!ObjectHelper.isIllegal(model.image)) {
            String url = CommonFactory.buildImageUrl(model.image);
            ImageManager.load((Activity) mContext, url, ivMotion);
        }
        tvName.setText(model.motionName);
        AliLogManager.loge(TAG, "model.videoCountdown == " + model.videoCountdown + "courseStyle == " + courseStyle + "  " +
                "isVideoDiscipline == " + CourseService.getInstance().isVideoDiscipline());
        // With courseStyle 6 and videoCountdown 30 the text is "X 30''"; otherwise motionCountdown
        // is truncated to int, so 12.8 gives "X 12''".
        String context = courseStyle == 6 ? "X " + model.videoCountdown + "''" : "X " + (int) model.motionCountdown + "''";
        tvDetail.setText(context);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // 单实例VideoView
                if (model.video == null || TextUtils.isEmpty(model.video.ossFileId) || isExpanded) {
                    return;
                }
                isExpanded = true;
                elMotionDetail.expand(true);
                vvMotionDetail.setVisibility(View.VISIBLE);
                vvMotionDetail.requestFocus();
                // Download and playback start alongside the expand animation, while the arrow
                // turns from 0 to 90 degrees.
                startDownloadManager(model, vvMotionDetail, progressBar, viewCover);
                ObjectAnimator.ofFloat(ivArrow, "rotation", 0f, 90f).start();
                // After 500 ms, the row's y position in the window is passed to onExpandListener,
                // if one is set.
                vvMotionDetail.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] location = new int[2];
                        holder.itemView.getLocationInWindow(location);
                        if (onExpandListener != null) {
                            onExpandListener.onExpand(location[1]);
                        }
                    }
                }, 500);
                // Remembered so collapse() can fold this row's panel, stop its video and turn its
                // arrow back.
                curElMotionDetail = elMotionDetail;
                curVideoView = vvMotionDetail;
                curImageView = ivArrow;
            }
        });
    }

    private void startDownloadManager(final MotionModel motionModel, final VideoView vvMotionDetail, final ProgressBar
            progressBar, final View viewCover) {
        // With no resource URLs nothing is downloaded or played, though the row stays expanded
        // with isExpanded true.
        if (motionModel == null || motionModel.resourceUrlList == null || motionModel.resourceUrlList.size() == 0) {
            return;
        }
        // Each call creates a new manager and overwrites the field, keeping only the latest one
        // referenced.
        mCloudDownLoadManager = new CloudDownLoadManager(motionModel.resourceUrlList);
        mCloudDownLoadManager.setListener(new CloudDownLoadListener() {

            @Override
            public void onDownLoadBegin() {
                // Listener callbacks post their view changes through UIHandler rather than
                // touching views directly.
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(progressBar, View.VISIBLE);
                    }
                });
            }

            @Override
            public void onDownLoadFailure() {
            }

            @Override
            public void onDownLoadFinish(boolean isAllDownloaded) {

                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        vvMotionDetail.setVisibility(View.VISIBLE);
                        viewCover.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(viewCover, View.GONE);
                        progressBar.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(progressBar, View.GONE);
                        VideoViewManager.startWithMute(mContext, vvMotionDetail, motionModel.video.ossFileId);
                    }
                });
            }

        });
        mCloudDownLoadManager.processDownloadLogic();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.onExpandListener = listener;
    }

    /**
     * Does nothing unless a row is expanded; curElMotionDetail is cleared at once so a second call
     * is a no-op, but isExpanded stays true until the collapse animation reports state 0.
     */
    public void collapse() {
        if (curElMotionDetail != null) {
            curElMotionDetail.collapse(true);
            curVideoView.clearFocus();
            curElMotionDetail.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
                @Override
                public void onExpansionUpdate(float expansionFraction, int state) {
                    // 0: fully collapsed
                    if (state == 0) {
                        // curVideoView is read when the fold completes, not when collapse() was
                        // called.
                        if (curVideoView != null) {
                            curVideoView.stopPlayback();
                            curVideoView.setVisibility(View.GONE);
                            curVideoView = null;
                        }
                        isExpanded = false;
                    }
                }
            });
            curElMotionDetail = null;
            // Turns the arrow recorded at expand time from 90 back to 0 degrees.
            ObjectAnimator.ofFloat(curImageView, "rotation", 90f, 0f).start();
        }
    }

    /**
     * Receives the expanded row's y coordinate in the window, measured 500 ms after the tap.
     */
    public interface OnExpandListener {
        void onExpand(int top);
    }
}
