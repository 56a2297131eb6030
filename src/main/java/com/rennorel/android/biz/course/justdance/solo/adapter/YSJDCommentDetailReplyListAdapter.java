/*
 * Binds the rows of a comment-detail list in which each row is either a root comment or a reply to
 * another comment. A row counts as a root when rootCommentId equals parentCommentId; it then shows
 * plain content. Any other row is built by makeReplyCommentSpan into "回复 name：content", where the
 * name part and the content part are separately clickable spans. All user actions go to one
 * YSJDCommentDetailAdapterListener with the bind-time position. The flags onItemClick and
 * onUserNameClick receive tell long presses and taps on the reply name apart from plain taps.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.view.TextClickSpan;
import com.rennorel.android.biz.course.justdance.solo.view.TextMovementMethods;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class YSJDCommentDetailReplyListAdapter extends BaseRVAdapter {
    private static final String TAG = "YSJDCommentDetailReplyListAdapter";
    /**
     * Read lazily inside every click handler and span, so it may be set after binding. While it is
     * null, taps are silently ignored.
     */
    private YSJDCommentDetailAdapterListener mListener;

    public YSJDCommentDetailReplyListAdapter(Context context, List<CommentModel> datas) {
        super(context, datas);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder holder, int position) {
        final CommentModel bean = (CommentModel) mDataList.get(position);
        // An invalid model ends the bind early, leaving the recycled views with whatever the
        // previous row set.
        if (ObjectHelper.isIllegal(bean)) {
            return;
        }
        final RoundedImageView riv_comment_avatar = (RoundedImageView) holder.getView(R.id.riv_comment_avatar);
        final ImageView iv_comment_like = (ImageView) holder.getView(R.id.iv_comment_like);
        final LinearLayout ll_comment_like = (LinearLayout) holder.getView(R.id.ll_comment_like);
        final TextView tv_comment_user_nick = (TextView) holder.getView(R.id.tv_comment_user_nick);
        final TextView tv_comment_time = (TextView) holder.getView(R.id.tv_comment_time);
        final TextView tv_comment_like_count = (TextView) holder.getView(R.id.tv_comment_like_count);
        final TextView tv_comment_content = (TextView) holder.getView(R.id.tv_comment_content);
        final View ll_comment_divider = holder.getView(R.id.ll_comment_divider);
        ImageView privilegeImage = (ImageView) holder.getView(R.id.iv_comment_user_privilege_status);

        if (bean.user != null) {
            ImageManager.loadPlaceHolder(mContext, bean.user.avatarUrl, riv_comment_avatar, R.drawable.default_avater_male);
            tv_comment_user_nick.setText(bean.user.userName);
            privilegeImage.setVisibility(bean.user.dancePrivilege ? View.VISIBLE : View.GONE);
            // The avatar and the nickname report the same event, with fromReplyRichText=false to
            // tell them apart from the name span inside a reply text.
            riv_comment_avatar.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (mListener != null) {
                    mListener.onUserNameClick(position, bean, false);
                }
            });

            tv_comment_user_nick.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (mListener != null) {
                    mListener.onUserNameClick(position, bean, false);
                }
            });
        } else {
            ImageManager.loadPlaceHolder(mContext, null, riv_comment_avatar, R.drawable.default_avater_male);
            tv_comment_user_nick.setText("");
            privilegeImage.setVisibility(View.GONE);
            riv_comment_avatar.setOnClickListener(null);
            tv_comment_user_nick.setOnClickListener(null);
        }

        int likeCountVisibility = bean.likeCount > 0 ? View.VISIBLE : View.GONE;
        tv_comment_like_count.setVisibility(likeCountVisibility);
        VdsAgent.onSetViewVisibility(tv_comment_like_count, likeCountVisibility);
        tv_comment_like_count.setText(String.valueOf(bean.likeCount));
        iv_comment_like.setImageResource(bean.userLike ? R.drawable.ysjd_comment_like_click : R.drawable.ysjd_comment_like_unclick);
        tv_comment_time.setText(bean.createTimeStr);

        // A movement method is needed for the TextClickSpan objects in a reply text to receive
        // touches. It is attached only when a spannable was built.
        TextMovementMethods textMovementMethods = new TextMovementMethods();
        if (bean.rootCommentId == bean.parentCommentId) {//根评论
            tv_comment_content.setText(bean.commentContent);
            tv_comment_content.setTextColor(Color.parseColor("#333333"));

            tv_comment_content.setOnClickListener(v -> {
                        VdsAgent.lambdaOnClick(v);
                        if (mListener != null) {
                            mListener.onItemClick(position, bean, false);
                        }
                    }
            );
        } else {//回复
            SpannableString spannable = makeReplyCommentSpan(position, bean);
            // With a null span (no parentComment or empty content) the plain content is shown
            // without any reply spans.
            if (spannable != null) {
                tv_comment_content.setTextColor(Color.parseColor("#999999"));
                tv_comment_content.setText(spannable);
                tv_comment_content.setMovementMethod(textMovementMethods);
            } else {
                tv_comment_content.setTextColor(Color.parseColor("#333333"));
                tv_comment_content.setText(bean.commentContent);
            }
        }

        // The divider shows under every row except the last. For example, with 3 items, positions
        // 0 and 1 show it and position 2 hides it.
        if (mDataList.size() - 1 > position) {//不是最后一条数据
            ll_comment_divider.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(ll_comment_divider, View.VISIBLE);
        } else {
            ll_comment_divider.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(ll_comment_divider, View.GONE);
        }
        // The whole like area, not just the icon, reacts to taps.
        ll_comment_like.setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            if (mListener != null) {
                mListener.onLikeClick(position, bean);
            }
        });

        LinearLayout ll_comment_container = (LinearLayout) holder.getView(R.id.ll_comment_container);
        ll_comment_container.setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            if (mListener != null) {
                mListener.onItemClick(position, bean, false);
            }
        });

        // Consumes the long press so the container's click does not fire as well, and reports it
        // as onItemClick with longClick=true.
        ll_comment_container.setOnLongClickListener(view -> {
            if (mListener != null) {
                mListener.onItemClick(position, bean, true);

            }
            return true;
        });
    }

    public void setYSJDCommentDetailAdapterListener(YSJDCommentDetailAdapterListener shareDialogListener) {
        mListener = shareDialogListener;
    }

    /**
     * 构造评论文本
     */
    public SpannableString makeReplyCommentSpan(int position, CommentModel bean) {
        // Returns null when the model is invalid, has no valid parent comment, or has empty
        // content. The caller then shows the plain content instead.
        if (ObjectHelper.isIllegal(bean)) {
            return null;
        }
        if (ObjectHelper.isIllegal(bean.parentComment)) {
            return null;
        }
        if (TextUtils.isEmpty(bean.commentContent)) {
            return null;
        }

        final String CHINESE_COLON = "：";
        final String RECOMMEND_RICH_TEXT_PREFIX_CONTENT = "回复 ";
        String userName = "用户已注销";
        // When the parent's user is missing or has an empty name, the placeholder text "用户已注销" is
        // used as the name.
        if (bean.parentComment.user != null && !TextUtils.isEmpty(bean.parentComment.user.userName)) {
            userName = bean.parentComment.user.userName;
        }
        //1-昵称前缀"回复 "；2-昵称；3-冒号；4-正文
        String replyRichText = String.format("%s%s%s%s", RECOMMEND_RICH_TEXT_PREFIX_CONTENT, userName, CHINESE_COLON, bean.commentContent);
        AliLogManager.loge(TAG, "richText == " + replyRichText);
        // Worked example with name "Ann" and content "hello". The text is "回复 Ann：hello", 12
        // chars. The name span covers [3, 7): the 3-char prefix, 3-char name and 1-char colon. The
        // content span covers [7, 12).
        SpannableString spannableString = new SpannableString(replyRichText);

        //开始点击区域下标（包含昵称）
        int startIndex = RECOMMEND_RICH_TEXT_PREFIX_CONTENT.length();
        //结束点击区域下标（包含昵称与冒号）
        int endIndex = RECOMMEND_RICH_TEXT_PREFIX_CONTENT.length() + userName.length() + CHINESE_COLON.length();

        //设置富文本局部可点击
        spannableString.setSpan(new TextClickSpan() {
            // A tap on the name and colon reports onUserNameClick with fromReplyRichText=true. A
            // long press on this span does nothing.
            @Override
            @Instrumented
            public void onClick(@NonNull View v) {
                VdsAgent.onClick(this, v);
                if (mListener != null) {
                    AliLogManager.loge(TAG, "onUserNameClick() onClick position : " + position);
                    mListener.onUserNameClick(position, bean, true);
                }
            }

            @Override
            public void onLongClick(View v) {

            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //- 正文文本"#333333"; 用户文本"#999999"
        int contentStartIndex = endIndex;
        int contentEndIndex = replyRichText.length();
        // The content span reports taps as onItemClick with longClick=false and long presses with
        // longClick=true, matching the container's own listeners.
        spannableString.setSpan(new TextClickSpan("#333333", false) {
            @Override
            @Instrumented
            public void onClick(@NonNull View v) {
                VdsAgent.onClick(this, v);
                if (mListener != null) {
                    mListener.onItemClick(position, bean, false);
                }
            }

            @Override
            public void onLongClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(position, bean, true);
                }
            }
        }, contentStartIndex, contentEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_comment;
    }

    /**
     * Callbacks for the detail list. pos is the adapter position captured when the row was bound.
     */
    public interface YSJDCommentDetailAdapterListener {

        void onLikeClick(int pos, CommentModel commentBean);

        void onItemClick(int pos, CommentModel commentBean, boolean longClick);

        void onUserNameClick(int pos, CommentModel commentBean, boolean fromReplyRichText);
    }
}
