package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.UserMessageModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * 消息中心,公告 内容数据
 */
public class UserMessageNoticeContentAdapter extends BaseRVAdapter<UserMessageModel> {
    /**
     * 已读公告消息 id 的存储键
     */
    public static final String KEY_USER_MESSAGE_ID = "userMessageId";
    /**
     * The unread state also depends on one stored message id, which is shared by all rows.
     */
    private static final String TAG = "UserMessageNoticeContentAdapter";
    private ClickCommentListener mClickCommentListener;
    private int currentPosition;

    public UserMessageNoticeContentAdapter(Context context, List<UserMessageModel> list) {
        super(context, list);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_message_center_notice;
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
        TextView tvMessageTitle = (TextView) viewHolder.getView(R.id.tv_message_title);
        TextView tvMessageContent = (TextView) viewHolder.getView(R.id.tv_message_content);
        RelativeLayout itemView = (RelativeLayout) viewHolder.getView(R.id.rl_item);
        RelativeLayout rlMessage = (RelativeLayout) viewHolder.getView(R.id.rl_message_content);
        //点击公告内容
        rlMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                currentPosition = position;
                // The listener is only called when a danceMenu is present, but the message is
                // always marked read.
                if (model.danceMenu != null) {
                    // mClickCommentListener is not null-checked here.
                    mClickCommentListener.onClickComment(model.danceMenu.danceMenuId,
                            model.userMessageId);
                }
                readMessage();
            }
        });
        AliLogManager.loge(TAG, "initView() -> userMessageId == "
                + SPManager.getInstance().getInt(mContext, "userMessageId", 0));
        //未读，已读显示
        if (model.messageStatus == 0 && SPManager.getInstance().getInt(mContext,
                KEY_USER_MESSAGE_ID, 0) == 0) {
            unreadDot.setVisibility(View.VISIBLE);
        } else {
            unreadDot.setVisibility(View.INVISIBLE);
        }
        tvMessageTime.setText(model.createTimeStr);
        // With no valid operator, the row falls back to the fixed notice name and the default
        // avatar.
        if (ObjectHelper.isIllegal(model.opreateUser)) {
            tvUserName.setText(R.string.message_notice_name);
            userAvatar.setImageResource(R.drawable.default_avater_male);
        } else {
            tvUserName.setText(model.opreateUser.userName);
            ImageManager.loadPlaceHolder(mContext, model.opreateUser.avatarUrl, userAvatar,
                    R.drawable.default_avater_male);
        }
        tvMessageTitle.setText(model.messageTitle);
        tvMessageContent.setText(model.messageDetail);
    }

    /**
     * Replaces the whole list.
     */
    public void addData(List<UserMessageModel> models) {
        mDataList = models;
        notifyDataSetChanged();
    }

    /**
     * Saves the id of the last read notice, overwriting any earlier one; this saved value then
     * affects the unread dot of every row.
     */
    private void readMessage() {
        mDataList.get(currentPosition).messageStatus = 1;
        AliLogManager.loge(TAG, "readMessage() -> userMessageId == "
                + mDataList.get(currentPosition).userMessageId);
        SPManager.getInstance().putInt(mContext, KEY_USER_MESSAGE_ID,
                mDataList.get(currentPosition).userMessageId);
        notifyDataSetChanged();
    }

    public void setClickCommentListener(UserMessageNoticeContentAdapter.ClickCommentListener listener) {
        mClickCommentListener = listener;
    }

    public interface ClickCommentListener {
        void onClickComment(int danceMenuId, int userMessageId);
    }

}
