/*
 * Binds message-centre entries (likes, replies and collects on the user's comments or dance menus)
 * into rows with an unread dot, avatar, name, time, a headline, an optional reply line and a lower
 * line showing the user's own comment or the menu name. contentType is checked first, then
 * messageType, and for replies the parent and root comment ids and othersReply choose between
 * "commented on your menu" and "replied to your comment". Who is shown and whose profile opens are
 * picked by showAvatarAndName and jumpToUserPersonal. Tapping the message body passes the model to
 * ClickCommentListener and then marks it read through the shared currentPosition.
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.UserMessageModel;
import com.rennorel.android.biz.me.UserPersonalPageActivity;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * 消息中心 点赞，评论 内容数据
 */
public class UserMessageContentAdapter extends BaseRVAdapter<UserMessageModel> {

    /**
     * 点赞
     */
    public static final int MESSAGE_TYPE_LIKE = 1;
    /**
     * 评论
     */
    public static final int MESSAGE_TYPE_COMMENT = 2;
    /**
     * 收藏
     */
    public static final int MESSAGE_TYPE_COLLECT = 3;
    /**
     * 公示
     */
    public static final int MESSAGE_TYPE_NOTICE = 4;

    /**
     * Values of model.contentType; any content type other than CONTENT_TYPE_COMMENT falls through
     * to the messageType checks that follow the comment branch in onBindBaseViewHolder.
     */
    public static final int CONTENT_TYPE_COMMENT = 1;
    public static final int CONTENT_TYPE_DANCE_MENU = 2;
    /**
     * Log tag for the myComment check in the nested reply branch.
     */
    private static final String TAG = "UserMessageContentAdapter";

    /**
     * VIP 标志左侧边距
     */
    private final int vipDrawablePadding;
    /**
     * vip 图标
     */
    private final Drawable vipDrawable;

    /**
     * Called without a null check when a message body is tapped, so setClickCommentListener must
     * run before rows can be clicked.
     */
    private ClickCommentListener mClickCommentListener;
    private int type;
    /**
     * Position of the last tapped message body, written by its click handler just before
     * readMessage reads it.
     */
    private int currentPosition;

    public UserMessageContentAdapter(Context context, List<UserMessageModel> list, int type) {
        super(context, list);
        this.type = type;
        // Loaded once and shared by every row; if it is null, serVipLogo shows no badge.
        vipDrawable = ResourcesCompat.getDrawable(mContext.getResources(),
                R.drawable.icon_ysjd_vip_small_logo, null);
        // 4 dp converted to pixels for the current screen density.
        vipDrawablePadding = DisplayUtils.dp2px(mContext, 4);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_message_center;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseRVAdapter<UserMessageModel>.BaseViewHolder viewHolder, int position) {
        UserMessageModel model = mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        ImageView unreadDot = (ImageView) viewHolder.getView(R.id.unread_red_dot);
        RoundedImageView userAvatar = (RoundedImageView) viewHolder.getView(R.id.iv_user_avatar);
        TextView tvUserName = (TextView) viewHolder.getView(R.id.tv_user_name);
        TextView tvMessageTime = (TextView) viewHolder.getView(R.id.tv_message_time);
        TextView tvMessageText = (TextView) viewHolder.getView(R.id.tv_message_text);
        TextView tvMessageComment = (TextView) viewHolder.getView(R.id.tv_message_comment);
        TextView tvMessage = (TextView) viewHolder.getView(R.id.tv_message);
        RelativeLayout itemView = (RelativeLayout) viewHolder.getView(R.id.rl_message);
        RelativeLayout rlItem = (RelativeLayout) viewHolder.getView(R.id.rl_item);
        RelativeLayout rlMessage = (RelativeLayout) viewHolder.getView(R.id.rl_message_content);
        rlMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Repeat taps on the same view id within the helper's interval are dropped, so the
                // listener and the read marking run once.
                if (DisplayUtils.isFastDoubleClickNew(rlMessage.getId())) {
                    return;
                }
                // The listener sees the message before readMessage sets messageStatus to 1 and
                // redraws, which hides the red dot.
                currentPosition = position;
                mClickCommentListener.onClickComment(position, model);
                readMessage();
            }
        });

        // Avatar and name both open the profile of the user chosen by jumpToUserPersonal.
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                jumpToUserPersonal(model);
            }
        });
        tvUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                jumpToUserPersonal(model);
            }
        });
        //点赞，评论，收藏，未读，已读显示
        if (model.messageStatus == 0) {
            unreadDot.setVisibility(View.VISIBLE);
        } else {
            // Only status 0 shows the dot; any other value, such as the 1 set by readMessage,
            // hides it. INVISIBLE keeps the dot's space so the row does not shift when read.
            unreadDot.setVisibility(View.INVISIBLE);
        }
        tvMessageTime.setText(model.createTimeStr);

        // Picks between the operating user and the reply author; see showAvatarAndName.
        showAvatarAndName(model, userAvatar, tvUserName);

        //评论
        if (CONTENT_TYPE_COMMENT == model.contentType) {
            // For comment content, like versus reply picks the headline and whether the reply line
            // shows. A messageType other than these two leaves the headline and reply line as they
            // were.
            if (MESSAGE_TYPE_LIKE == model.messageType) {
                //点赞了评论  我的评论：我点赞的评论中文本
                tvMessageText.setText(R.string.message_like_text);
                tvMessageComment.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(tvMessageComment, View.GONE);
            } else if (MESSAGE_TYPE_COMMENT == model.messageType) {
                //回复了我的评论  我的评论：我的评论中文本
                tvMessageText.setText(R.string.message_comment_text);
                tvMessageComment.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(tvMessageComment, View.VISIBLE);
                tvMessageComment.setText(model.replyComment != null
                        ? model.replyComment.commentContent
                        : "");
            }
            // This runs for every messageType under comment content: a missing comment or missing
            // text both show the grey deleted notice.
            if (model.myComment == null || model.myComment.commentContent == null) {
                //我的评论：该内容已删除
                tvMessage.setText(R.string.message_delete_text);
                tvMessage.setTextColor(Color.parseColor("#999999"));
            } else {
                //我的评论：我的评论中文本
                tvMessage.setText(String.format("我的评论：%s", model.myComment.commentContent));
                tvMessage.setTextColor(Color.parseColor("#333333"));
            }
        } else if (MESSAGE_TYPE_LIKE == model.messageType) {
            //点赞了你的动作
            tvMessageText.setText(R.string.message_like_menu_text);
            // Likes on other content show only the headline and the menu name in 【】 brackets, e.g.
            // a menu named X shows 【X】. A missing menu leaves the line empty.
            tvMessageComment.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(tvMessageComment, View.GONE);
            //“%s”动作名称
            tvMessage.setText(model.danceMenu != null
                    ? String.format("【%s】", model.danceMenu.danceMenuName)
                    : "");
            tvMessage.setTextColor(Color.parseColor("#333333"));
        } else if (MESSAGE_TYPE_COMMENT == model.messageType) {
            // A missing replyComment is shown as a comment on the dance menu, whose branch
            // handles a null replyComment.
            if (model.replyComment == null
                    || model.replyComment.parentCommentId == model.replyComment.rootCommentId) {
                //评论了你的动作
                tvMessageText.setText(R.string.message_comment_menu_text);
                // Equal parent and root ids mean the reply sits directly under the top-level
                // comment rather than deeper in a thread, so it is shown as a comment on the menu
                // with the menu's name.
                tvMessageComment.setText(model.replyComment != null
                        ? model.replyComment.commentContent
                        : "");
                tvMessageComment.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(tvMessageComment, View.VISIBLE);
                //“%s”动作名称
                tvMessage.setText(model.danceMenu != null
                        ? String.format("【%s】", model.danceMenu.danceMenuName)
                        : "");
                tvMessage.setTextColor(Color.parseColor("#333333"));
            } else {
                // A deeper reply: othersReply picks between "commented on your menu" and "replied
                // to your comment". replyComment is non-null here because the null case took the
                // branch above.
                if (model.othersReply) {
                    //评论了你的动作
                    tvMessageText.setText(R.string.message_comment_menu_text);
                    tvMessageComment.setText(model.replyComment.commentContent);
                    tvMessageComment.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(tvMessageComment, View.VISIBLE);
                    //我的评论
                    if (model.myComment != null) {
                        // Unlike the branch below, my comment appears without the "我的评论：" prefix,
                        // and only a null myComment gives the deleted notice.
                        tvMessage.setText(model.myComment.commentContent);
                        tvMessage.setTextColor(Color.parseColor("#333333"));
                    } else {
                        //该内容已删除
                        tvMessage.setText(R.string.message_delete_text);
                        tvMessage.setTextColor(Color.parseColor("#999999"));
                    }
                } else {
                    //回复了我的评论
                    tvMessageText.setText(R.string.message_comment_text);
                    //回复的评论内容
                    tvMessageComment.setText(model.replyComment.commentContent);
                    tvMessageComment.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(tvMessageComment, View.VISIBLE);
                    //我的评论：我的评论文本
                    AliLogManager.loge(TAG, "model.myComment == " + (model.myComment == null));
                    if (model.myComment != null && model.myComment.commentContent != null) {
                        tvMessage.setText(String.format("我的评论：%s", model.myComment.commentContent));
                        tvMessage.setTextColor(Color.parseColor("#333333"));
                    } else {
                        //该内容已删除
                        tvMessage.setText(R.string.message_delete_text);
                        tvMessage.setTextColor(Color.parseColor("#999999"));
                    }
                }
            }
        } else if (MESSAGE_TYPE_COLLECT == model.messageType) {

            //收藏了你的动作
            tvMessageText.setText(R.string.message_collect_menu_text);
            // Collects on other content hide the reply line and show the bracketed menu name, as
            // likes do. Other messageTypes here, such as MESSAGE_TYPE_NOTICE, match no branch and
            // set none of the three texts.
            tvMessageComment.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(tvMessageComment, View.GONE);
            //  “%s”动作名称
            tvMessage.setText(model.danceMenu != null
                    ? String.format("【%s】", model.danceMenu.danceMenuName)
                    : "");
            tvMessage.setTextColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Replaces the bound list with models rather than appending to it, then redraws every row. The
     * adapter keeps the caller's list reference.
     */
    public void addData(List<UserMessageModel> models) {
        mDataList = models;
        notifyDataSetChanged();
    }

    private void readMessage() {
        // Changes the model in place, so anyone else holding this list sees it read. Relies on
        // currentPosition having been set by a click and still being in range.
        mDataList.get(currentPosition).messageStatus = 1;
        notifyDataSetChanged();
    }

    /**
     * A like on a dance menu, or a collect on any content, shows the operating user; everything
     * else shows the author of replyComment.
     */
    private void showAvatarAndName(UserMessageModel model, ImageView userAvatar, TextView tvUserName) {
        //该消息有两种，一种是对舞蹈动作点赞或收藏，一种是回复评论
        //对舞蹈动作进行类型判断
        if ((CONTENT_TYPE_DANCE_MENU == model.contentType && MESSAGE_TYPE_LIKE == model.messageType)
                || MESSAGE_TYPE_COLLECT == model.messageType) {
            //该消息类型是对舞蹈动作点赞或收藏
            if (model.opreateUser != null) {
                tvUserName.setText(model.opreateUser.userName);
                serVipLogo(tvUserName, model.opreateUser.dancePrivilege);
                ImageManager.loadPlaceHolder(mContext,
                        model.opreateUser.avatarUrl,
                        userAvatar,
                        R.drawable.default_avater_male);
            } else {
                // With no user, the name and VIP badge are cleared and the default avatar set, so
                // a recycled row keeps no previous user's details.
                tvUserName.setText("");
                tvUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                userAvatar.setImageResource(R.drawable.default_avater_male);
            }
        } else {
            //该消息为回复评论
            if (model.replyComment != null && model.replyComment.user != null) {
                //回复评论者的信息
                tvUserName.setText(model.replyComment.user.userName);
                serVipLogo(tvUserName, model.replyComment.user.dancePrivilege);
                ImageManager.loadPlaceHolder(mContext, model.replyComment.user.avatarUrl, userAvatar,
                        R.drawable.default_avater_male);

            } else {
                tvUserName.setText("");
                tvUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                userAvatar.setImageResource(R.drawable.default_avater_male);
            }
        }
    }

    /**
     * Puts the badge to the right of the name with the 4 dp gap, or clears every compound
     * drawable. The clear is needed for non-VIP users because rows are recycled.
     */
    private void serVipLogo(TextView tvUserName, boolean dancePrivilege) {
        //有权限时在用户名右侧显示 VIP 标志
        if (dancePrivilege && vipDrawable != null) {
            tvUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, vipDrawable, null);
            tvUserName.setCompoundDrawablePadding(vipDrawablePadding);
        } else {
            tvUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void jumpToUserPersonal(UserMessageModel model) {
        // Unlike showAvatarAndName, a collect counts as a menu action here only when contentType
        // is the dance menu; a collect on a comment goes to the reply branch below.
        if (CONTENT_TYPE_DANCE_MENU == model.contentType
                && (MESSAGE_TYPE_LIKE == model.messageType || MESSAGE_TYPE_COLLECT == model.messageType)) {
            //该消息类型是对舞蹈动作点赞或收藏
            if (model.opreateUser != null) {
                //进入评论者个人中心
                UserPersonalPageActivity.start(mContext, model.opreateUser.userId);
            } else {
                //用户已注销
                ToastManager.show(mContext, "用户已注销");
            }
        } else {
            //该消息为回复评论
            if (model.replyComment != null) {
                //进入评论者个人中心
                UserPersonalPageActivity.start(mContext, model.replyComment.userId);
            } else {
                //用户已注销
                ToastManager.show(mContext, "用户已注销");
            }
        }
    }

    public void setClickCommentListener(ClickCommentListener listener) {
        mClickCommentListener = listener;
    }

    public interface ClickCommentListener {
        void onClickComment(int position, UserMessageModel model);
    }

}
