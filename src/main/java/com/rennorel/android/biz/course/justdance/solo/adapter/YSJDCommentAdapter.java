/*
 * Binds each top-level comment row in a list of CommentModel items: author avatar and nickname,
 * time, like state and count, content text, and a nested ChildCommentView for replies. Taps are
 * not handled here but passed out with the row position and model. Avatar, like and content taps
 * go to a RootCommentClickListener, and reply-row taps go to a ChildCommentItemClickListener. Both
 * listeners are set from outside and read only when a click happens, so they can be set before or
 * after binding.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.view.ChildCommentView;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class YSJDCommentAdapter extends BaseRVAdapter<CommentModel> {
    /**
     * Passed to every visible ChildCommentView at bind time, so a listener set later reaches rows
     * only when they are bound again.
     */
    private ChildCommentView.ChildCommentItemClickListener mChildItemClickListener;
    private RootCommentClickListener mRootCommentClickListener;

    public YSJDCommentAdapter(Context context, List<CommentModel> datas) {
        super(context, datas);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_comment;
    }

    /**
     * The position each lambda captures is the value passed to this bind call, and it is what the
     * listener receives.
     */
    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder holder, int position) {
        // Views are recycled, so fields skipped here keep their previous row's values: content
        // text and its listeners are set only for non-empty commentContent.
        final CommentModel bean = mDataList.get(position);
        final RoundedImageView avatar = (RoundedImageView) holder.getView(R.id.riv_comment_avatar);
        final ImageView dianzan = (ImageView) holder.getView(R.id.iv_comment_like);
        final TextView userNick = (TextView) holder.getView(R.id.tv_comment_user_nick);
        final TextView commentTime = (TextView) holder.getView(R.id.tv_comment_time);
        final TextView tvDianzan = (TextView) holder.getView(R.id.tv_comment_like_count);
        final TextView tvContent = (TextView) holder.getView(R.id.tv_comment_content);
        ImageView privilegeImage = (ImageView) holder.getView(R.id.iv_comment_user_privilege_status);
        final ChildCommentView childCommentView = (ChildCommentView) holder.getView(R.id.view_child_comment);

        // With no user, the avatar falls back to the default drawable and its click listener is
        // cleared. Without that, a recycled row could open a different user's page.
        if (bean.user != null) {
            ImageManager.loadPlaceHolder(mContext, bean.user.avatarUrl, avatar, R.drawable.default_avater_male);
            //点击头像跳转到用户主页
            avatar.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (mRootCommentClickListener != null) {
                    mRootCommentClickListener.onUserAvatarAreaClick(position, bean);
                }
            });
            if (!TextUtils.isEmpty(bean.user.userName)) {
                userNick.setText(bean.user.userName);
            } else {
                userNick.setText("");
            }
            privilegeImage.setVisibility(bean.user.dancePrivilege ? View.VISIBLE : View.GONE);
        } else {
            ImageManager.loadPlaceHolder(mContext, null, avatar, R.drawable.default_avater_male);
            avatar.setOnClickListener(null);
            userNick.setText("");
            privilegeImage.setVisibility(View.GONE);
        }

        commentTime.setText(bean.createTimeStr);
        // Taps are ignored while the model's isPostingLikeStatus flag is set, so repeated taps
        // during a pending like request do not call onLikeClick again.
        dianzan.setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            if (bean.isPostingLikeStatus) {
                return;
            }
            if (mRootCommentClickListener != null) {
                mRootCommentClickListener.onLikeClick(position, bean);
            }
        });

        // The count is hidden at zero or below. The text is set either way, so a row that later
        // gains likes shows the right number as soon as it becomes visible.
        int likeCountVisibility = bean.likeCount > 0 ? View.VISIBLE : View.GONE;
        tvDianzan.setVisibility(likeCountVisibility);
        VdsAgent.onSetViewVisibility(tvDianzan, likeCountVisibility);
        // Liked comments show the count in #FF2B59 with the filled icon; all others use #999999
        // with the outline icon.
        tvDianzan.setTextColor(Color.parseColor(bean.userLike ? "#FF2B59" : "#999999"));
        tvDianzan.setText(String.valueOf(bean.likeCount));
        dianzan.setImageResource(bean.userLike ? R.drawable.ysjd_comment_like_click : R.drawable.ysjd_comment_like_unclick);
        if (!TextUtils.isEmpty(bean.commentContent)) {
            tvContent.setText(bean.commentContent);
            tvContent.setOnClickListener(v -> {
                        VdsAgent.lambdaOnClick(v);
                        // isFastDoubleClickNew is keyed by the view id, so a second tap inside its
                        // interval is dropped instead of opening the comment twice.
                        if (DisplayUtils.isFastDoubleClickNew(tvContent.getId())) {
                            return;
                        }
                        if (mRootCommentClickListener != null) {
                            mRootCommentClickListener.onRootCommentClick(position, bean, false);
                        }
                    }
            );

            // Returning true consumes the long press, so the click listener does not also fire.
            // onRootCommentClick gets longClick=true to tell the two gestures apart.
            tvContent.setOnLongClickListener(v -> {
                        if (mRootCommentClickListener != null) {
                            mRootCommentClickListener.onRootCommentClick(position, bean, true);
                        }
                        return true;
                    }
            );
        }

        //初始化子评论View
        if (bean.childCommentList != null && bean.childCommentList.size() > 0) {
            childCommentView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(childCommentView, View.VISIBLE);
            childCommentView.setPosition(position);
            childCommentView.setOnCommentItemClickListener(mChildItemClickListener);
            // replyCount is passed next to the loaded child list, since the total number of
            // replies can differ from how many are held in childCommentList.
            childCommentView.addComments(bean.childCommentList, bean.replyCount);
        } else {
            childCommentView.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(childCommentView, View.GONE);
        }
    }

    public void setOnChildCommentItemClickListener(ChildCommentView.ChildCommentItemClickListener listener) {
        mChildItemClickListener = listener;
    }

    public void setOnRootCommentClickListener(RootCommentClickListener listener) {
        mRootCommentClickListener = listener;
    }

    /**
     * Replaces the list reference rather than copying it and redraws every row, so later changes
     * to the caller's list show up after the next notify.
     */
    public void setDatas(List<CommentModel> datas) {
        mDataList = datas;
        notifyDataSetChanged();
    }

    public interface RootCommentClickListener {
        void onLikeClick(int pos, CommentModel comment);

        void onRootCommentClick(int pos, CommentModel commentBean, boolean longClick);

        void onUserAvatarAreaClick(int pos, CommentModel comment);
    }
}
