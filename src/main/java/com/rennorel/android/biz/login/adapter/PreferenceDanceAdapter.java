/*
 * Shows recommended courses as fixed-size cards in a RecyclerView. Each card has a preview video
 * player, name, subtitle, difficulty, completion count and lock state. All cards share one mute
 * preference, stored under a single SPManager key and applied through the one GSYManager this
 * adapter owns. Tapping a card's sound icon flips the stored flag, applies it, and rebinds every
 * other row so its icon matches. A player re-applies the stored flag when it starts playing and
 * restarts itself when it finishes. Card taps that pass the double-click check are passed to the
 * OnItemClick listener with the adapter position.
 */
package com.rennorel.android.biz.login.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.thirdparty.gsy.EmptyControlVideo;
import com.rennorel.android.thirdparty.gsy.GSYManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.shuyu.gsyvideoplayer.listener.GSYStateUiListener;

import java.util.List;

/**
 * 用户感兴趣的舞种适配器
 *
 */

public class PreferenceDanceAdapter extends RecyclerView.Adapter<PreferenceDanceAdapter.VideoViewHodler> {

    private static final String TAG = "PreferenceDanceAdapter";

    /**
     * Used for inflation, string resources and every SPManager read and write of the mute flag.
     */
    private Context mContext;
    /**
     * The same list instance passed to the constructor; updateData changes it in place rather than
     * replacing it.
     */
    private List<CourseModel> mDatas;
    private final int mItemWidth;
    private final int mItemHeight;
    private OnItemClick mOnItemClick;
    /**
     * One manager for all cards, so a mute change made from any card goes through it.
     */
    private GSYManager mGsyManager;

    public PreferenceDanceAdapter(Context context, List<CourseModel> data) {
        this.mContext = context;
        this.mDatas = data;
        mGsyManager = new GSYManager();
        // Card width is 640/750 of the screen width; for example, a 1080 px screen gives 1080 *
        // 640 / 750 = 921.6, cast down to 921.
        mItemWidth = (int) (ScreenUtils.getScreenWidth(mContext) * 640 / 750f);
        // Height keeps a 640:488 ratio to the width; for a width of 921, 921 * 488 / 640 = 702.2,
        // so 702.
        mItemHeight = (int) (mItemWidth * 488 / 640f);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of throwing.
        return mDatas == null ? 0 : mDatas.size();
    }

    @NonNull
    @Override
    public VideoViewHodler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_preference_dance_video_item, parent, false);
        // Inflating against the parent without attaching gives the root layout params, which are
        // then overwritten so every card gets the computed size.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.width = mItemWidth;
        layoutParams.height = mItemHeight;
        itemView.setLayoutParams(layoutParams);
        return new VideoViewHodler(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHodler holder, int position) {
        // Expects position to be a valid index into mDatas.
        holder.onBind(position, mDatas.get(position));
    }

    public interface OnItemClick {
        void onClick(int pos);
    }

    /**
     * Holding a null listener makes card taps do nothing.
     */
    public void setOnItemClick(OnItemClick onItemClick) {
        this.mOnItemClick = onItemClick;
    }

    public void updateData(List<CourseModel> data) {
        // Clears and refills the list the constructor received, then redraws all rows.
        mDatas.clear();
        mDatas.addAll(data);
        notifyDataSetChanged();
    }

    class VideoViewHodler extends RecyclerView.ViewHolder {
        EmptyControlVideo gsyVideoPlayer;
        TextView tvName;
        TextView tvDescription;
        TextView tvPeopleNum;
        TextView tvDifficulty;
        ImageView ivSound, ivNewUser, ivLock;
        View vLockBg;

        public VideoViewHodler(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_item_dance_name);
            tvDescription = itemView.findViewById(R.id.tv_item_dance_description);
            tvPeopleNum = itemView.findViewById(R.id.tv_item_dance_people_num);
            tvDifficulty = itemView.findViewById(R.id.tv_item_dance_difficulty);
            ivSound = itemView.findViewById(R.id.iv_sound);
            gsyVideoPlayer = (EmptyControlVideo) itemView.findViewById(R.id.preference_dance_video_player);
            ivNewUser = (ImageView) itemView.findViewById(R.id.iv_new_user);
            ivLock = (ImageView) itemView.findViewById(R.id.iv_lock);
            vLockBg = itemView.findViewById(R.id.v_lock_bg);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Double taps are filtered by the view's id, so a second tap that comes too
                    // quickly is dropped.
                    if (DisplayUtils.isFastDoubleClickNew(v.getId())) {
                        return;
                    }
                    if (mOnItemClick != null) {
                        // Reads the position at tap time rather than bind time, so the value
                        // reflects later inserts or moves.
                        mOnItemClick.onClick(getAdapterPosition());
                    }
                }
            });

        }

        /**
         * Rebinding resets every view from data, so a recycled holder keeps nothing from the
         * course it showed before.
         */
        public void onBind(final int position, CourseModel data) {
            gsyVideoPlayer.setVideoCover(CommonFactory.buildImageUrl(data.image));
            tvName.setText(data.courseName);
            tvDescription.setText(data.subtitle);
            tvDifficulty.setText(CommonFactory.getDifficultyDanceChineseString(data.difficulty));
            // Joins the count from getConvertTenThousandNumber with the completion suffix from
            // string resources.
            tvPeopleNum.setText(String.format("%s%s", CommonFactory.getConvertTenThousandNumber(data.completeNumber),
                    mContext.getResources().getString(R.string.ysjd_dance_complete_num)));
            // A new listener is set on each bind so that it captures this row's position.
            ivSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DisplayUtils.isFastDoubleClickNew(ivSound.getId())) {
                        return;
                    }
                    if (mGsyManager != null) {
                        // With no stored value the default is true, so previews start muted.
                        if (SPManager.getInstance().getBoolean(mContext, "ysjd_course_detail_preview_view_is_mute", true)) {
                            SPManager.getInstance().putBoolean(mContext, "ysjd_course_detail_preview_view_is_mute", false);
                            mGsyManager.setVideoMute(false);
                            ivSound.setImageResource(R.drawable.ysjd_course_detail_sound_on);
                        } else {
                            SPManager.getInstance().putBoolean(mContext, "ysjd_course_detail_preview_view_is_mute", true);
                            mGsyManager.setVideoMute(true);
                            ivSound.setImageResource(R.drawable.ysjd_course_detail_sound_off);
                        }

                        // 刷新其余条目
                        for (int i = 0; i < mDatas.size(); i++) {
                            // The tapped row is skipped because its icon was already set directly
                            // above.
                            if (position != i) {
                                notifyItemChanged(i);
                            }
                        }
                    }
                }
            });
            // Sets the icon from the stored flag on every bind; this is how rows refreshed by
            // notifyItemChanged pick up a mute change.
            if (SPManager.getInstance().getBoolean(mContext, "ysjd_course_detail_preview_view_is_mute", true)) {
                ivSound.setImageResource(R.drawable.ysjd_course_detail_sound_off);
            } else {
                ivSound.setImageResource(R.drawable.ysjd_course_detail_sound_on);
            }

            // Rows without a preview URL drop the player source and listener a recycled holder
            // had from an earlier binding.
            if (data.coursePreviewVideo != null && !TextUtils.isEmpty(data.coursePreviewVideo.url)) {
                String videoUrl = data.coursePreviewVideo.url;
                gsyVideoPlayer.setUp(videoUrl, true, "");
                gsyVideoPlayer.setGSYStateUiListener(new GSYStateUiListener() {
                    @Override
                    public void onStateChanged(int state) {
                        // Forwards each player state change to the holder, together with this
                        // row's URL and cover.
                        onVideoPlayerStateChanged(state, videoUrl, CommonFactory.buildImageUrl(data.image));
                    }
                });
            } else {
                gsyVideoPlayer.setGSYStateUiListener(null);
                gsyVideoPlayer.setUp("", true, "");
            }

            // 已锁定状态显示
            if (data.danceStatus == 2) {
                ivNewUser.setVisibility(View.GONE);
                ivLock.setVisibility(View.VISIBLE);
                vLockBg.setVisibility(View.VISIBLE);
            } else {
                // Any danceStatus other than 2 shows the new-user badge and hides the lock icon
                // and its backdrop.
                ivNewUser.setVisibility(View.VISIBLE);
                ivLock.setVisibility(View.GONE);
                vLockBg.setVisibility(View.GONE);
            }
        }

        /**
         * Maps player state codes to log labels. Only code 2, playing, and code 6, completed,
         * change behaviour; any other code logs "else".
         */
        private void onVideoPlayerStateChanged(int state, String videoUrl, String coverUrl) {
            if (gsyVideoPlayer == null) {
                return;
            }
            switch (state) {
                case 0:
                    AliLogManager.loge(TAG, "CURRENT_STATE_NORMAL : " + getAdapterPosition());
                    break;
                case 1:
                    AliLogManager.loge(TAG, "CURRENT_STATE_PREPAREING : " + getAdapterPosition());
                    break;
                case 2:
                    AliLogManager.loge(TAG, "CURRENT_STATE_PLAYING : " + getAdapterPosition());
                    // Each player that starts playing applies the stored mute flag, so a newly
                    // visible preview follows the current setting.
                    setVideoInitMute();
                    break;
                case 3:
                    AliLogManager.loge(TAG, "CURRENT_STATE_PLAYING_BUFFERING_START : " + getAdapterPosition());
                    break;
                case 5:
                    AliLogManager.loge(TAG, "CURRENT_STATE_PAUSE : " + getAdapterPosition());
                    break;
                case 6:
                    AliLogManager.loge(TAG, "CURRENT_STATE_AUTO_COMPLETE : " + getAdapterPosition());
                    // When a preview finishes it starts again, so it plays in a loop.
                    gsyVideoPlayer.startPlayLogic();
                    break;
                case 7:
                    AliLogManager.loge(TAG, "CURRENT_STATE_ERROR : " + getAdapterPosition());
                    break;
                default:
                    AliLogManager.loge(TAG, "else : " + getAdapterPosition());
                    break;
            }
        }

    }

    /**
     * Sends the stored mute flag to the shared manager, treating a missing value as muted; returns
     * quietly if the manager is null.
     */
    private void setVideoInitMute() {
        if (mGsyManager == null) {
            return;
        }
        if (SPManager.getInstance().getBoolean(mContext, "ysjd_course_detail_preview_view_is_mute", true)) {
            mGsyManager.setVideoMute(true);
        } else {
            mGsyManager.setVideoMute(false);
        }
    }
}
