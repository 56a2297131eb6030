/*
 * Shows one paged list of user messages (likes, comments, collects or notices) in a RecyclerView,
 * and picks the adapter and the empty-state text from the message type passed in the arguments.
 * initView builds the views and adapters and makes the first request. fetchData posts the page
 * number, page size, type and last message id; its callback filters the entries in checkData, then
 * showContent appends them and records the id of the last item for the next page. Tapping an item
 * either opens a course or dance-menu detail screen or opens a choice dialog whose actions reply,
 * show details, report or delete. The fields mPosition, mUserMessageModel, mCommentType, mCourseId
 * and mDanceMenuId carry the tapped item from the click handler to the dialog actions and to the
 * delete request.
 */
package com.rennorel.android.biz.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseMenuDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.view.InputTextMsgDialog;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDCommentDetailDialog;
import com.rennorel.android.biz.course.model.UserCenterMessageModel;
import com.rennorel.android.biz.course.model.UserMessageModel;
import com.rennorel.android.biz.me.adapter.LoadMoreRVOnScrollListener;
import com.rennorel.android.biz.me.adapter.UserMessageContentAdapter;
import com.rennorel.android.biz.me.adapter.UserMessageNoticeContentAdapter;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.getui.GeTuiManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Expects arguments from one of the newInstance factories; without them mMessageType stays 0 and
 * mMessageTypeStr stays null, so the content adapter and the notice empty text are used.
 */
public class UserMessageCenterFragment extends BaseFragment {

    private static final String TAG = UserMessageCenterFragment.class.getSimpleName();
    /**
     * Number of messages requested per page, sent as pageSize with every request.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Serves as the argument key for the int type and also as the request parameter name when no
     * type string was given.
     */
    private static final String MESSAGE_TYPE = "messageType";
    private static final String CONTENT_TYPE = "contentType";

    private RelativeLayout rlMessagePushOpen;
    private RelativeLayout rlEmptyContent;
    private TextView tvEmptyText;
    private ImageView ivEmptyImage;
    private RecyclerView rvPraiseMessage;
    /**
     * Scroll callback for the next page; fetchData(true) raises pageNum before it requests. The
     * listener is removed again in onDestroy.
     */
    LoadMoreRVOnScrollListener loadMoreRVOnScrollListener = new LoadMoreRVOnScrollListener() {
        @Override
        public void onLoadMore() {
            fetchData(true);
        }
    };


    /**
     * One-based page counter, raised by each load-more call that passes the guards in fetchData.
     */
    private int pageNum = 1;
    /**
     * Compared with the MESSAGE_TYPE_* constants below to choose the adapter and the empty-state
     * text; it stays 0 when the string factory was used.
     */
    private int mMessageType;
    private String mMessageTypeStr;
    /**
     * One backing list shared by both adapters: showContent appends each page to it and
     * updateMessageList removes entries from it by position.
     */
    private List<UserMessageModel> userMessageModelList;
    private UserMessageContentAdapter userMessageContentAdapter;
    private UserMessageNoticeContentAdapter userMessageNoticeContentAdapter;
    private MessageUpdateListener messageUpdateListener;
    private LoadingHelper loadingHelper;
    private InputTextMsgDialog inputTextMsgDialog;
    private TextView tvMessagePushOpen;
    /**
     * Id of the last item in the list after the latest page, sent as lastUserMessageId; it is 0 on
     * the first request.
     */
    private int lastUserMessageId;
    /**
     * Set once a response brings no messages; after that, fetchData shows a toast and sends no
     * further request.
     */
    private boolean isHaveMoreMessage;

    /**
     * Stores the int type under MESSAGE_TYPE; no type string is set, so requests send messageType.
     */
    public static UserMessageCenterFragment newInstance(int messageType) {
        UserMessageCenterFragment fragment = new UserMessageCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MESSAGE_TYPE, messageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores a type string; onCreate then reads 0 for the int type, and requests send
     * messageTypeStr instead of messageType.
     */
    public static UserMessageCenterFragment newInstance(String messageTypeStr) {
        UserMessageCenterFragment fragment = new UserMessageCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("messageTypeStr", messageTypeStr);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent and getString yields null, so each factory
            // leaves the other field at its default.
            mMessageType = getArguments().getInt(MESSAGE_TYPE);
            mMessageTypeStr = getArguments().getString("messageTypeStr");
            AliLogManager.loge(TAG, "mMessageType == "+mMessageType+"  mMessageTypeStr == "+mMessageTypeStr);
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_user_message_center;
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);

        // Tapping the banner opens the push settings; onResume hides the banner once notifications
        // are enabled.
        rlMessagePushOpen = rootView.findViewById(R.id.rl_message_push);
        rlMessagePushOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeTuiManager.openPush(getActivity());
            }
        });

        rlEmptyContent = rootView.findViewById(R.id.rl_empty_content);
        tvEmptyText = rootView.findViewById(R.id.tv_text);
        ivEmptyImage = rootView.findViewById(R.id.iv_image);

        rvPraiseMessage = rootView.findViewById(R.id.rv_message_praise);
        rvPraiseMessage.setLayoutManager(new LinearLayoutManager(getContext()));

        rvPraiseMessage.addOnScrollListener(loadMoreRVOnScrollListener);

        // The same list object goes to both adapters, so whichever adapter is attached sees the
        // appended pages.
        userMessageModelList = new ArrayList<>();
        userMessageContentAdapter = new UserMessageContentAdapter(getContext(), userMessageModelList,mMessageType);
        userMessageContentAdapter.setClickCommentListener(new UserMessageContentAdapter.ClickCommentListener() {
            @Override
            public void onClickComment(int position, UserMessageModel userMessageModel) {
               // Items that ObjectHelper reports as illegal are ignored before any state is
               // stored.
               if(ObjectHelper.isIllegal(userMessageModel)){
                   return;
               }
                // The tapped position and model are kept for the dialog actions,
                // showInputMsgDialog and deleteComment.
                mPosition = position;
                mUserMessageModel = userMessageModel;
                // Comment content (contentType 1): the ids from myComment decide whether replies
                // and details go to a course (commentType 1) or to a dance menu.
                if(userMessageModel.contentType == 1){
                    if(userMessageModel.myComment != null){
                        mCommentType = userMessageModel.myComment.commentType;
                        mCourseId = userMessageModel.myComment.courseId;
                        mDanceMenuId = userMessageModel.myComment.danceMenuId;
                    }

                    // A like opens the detail screen for replyComment directly; the other types
                    // open the choice dialog without a delete item.
                    if(userMessageModel.messageType == 1){
                        // 点赞 我的评论item跳转
                        jumpToDetail(mUserMessageModel.replyComment);
                    }else{
                        initChooseFunctionDialog(false);
                        // The isAdded check keeps the same dialog from being shown a second time.
                        if (chooseFunctionDialog != null &&! chooseFunctionDialog.isAdded()) {
                            chooseFunctionDialog.show(getChildFragmentManager(), ChooseFunctionDialog.class.getSimpleName());
                        }
                    }
                }else{
                    // contentType2
                    if(userMessageModel.danceMenu == null && userMessageModel.replyComment != null ){
                        // For dance-menu content, the menu id is taken from replyComment when no
                        // danceMenu is attached.
                        mDanceMenuId = userMessageModel.replyComment.danceMenuId;
                    }else{
                        mDanceMenuId = userMessageModel.danceMenu.danceMenuId;
                    }
                    // Fixing the comment type at 2 makes jumpToDetail and showInputMsgDialog use
                    // the dance-menu screen and mDanceMenuId.
                    mCommentType = 2;

                    // Likes (1) and collects (3) open the menu detail directly; comments (2) need
                    // a replyComment and open the choice dialog.
                    if(userMessageModel.messageType == 3 || userMessageModel.messageType == 1){
                        jumpToMenuDetail(mDanceMenuId);
                    }else if(userMessageModel.messageType == 2){
                        if(userMessageModel.replyComment == null){
                            return;
                        }

                        if(userMessageModel.danceMenu != null){
                            // The delete entry is added when the menu is marked mySelfBuilt.
                            initChooseFunctionDialog(userMessageModel.danceMenu.mySelfBuilt);
                        }
                        if (chooseFunctionDialog != null &&! chooseFunctionDialog.isAdded()) {
                            chooseFunctionDialog.show(getChildFragmentManager(), ChooseFunctionDialog.class.getSimpleName());
                        }
                    }
                }
            }
        });

        // The notice adapter reports a menu id, and jumpToMenuDetail ignores ids that are not
        // positive.
        userMessageNoticeContentAdapter = new UserMessageNoticeContentAdapter(getContext(), userMessageModelList);
        userMessageNoticeContentAdapter.setClickCommentListener(new UserMessageNoticeContentAdapter.ClickCommentListener() {
            @Override
            public void onClickComment(int danceMenuId, int position) {
                AliLogManager.loge(TAG,"danceMenuId == "+danceMenuId);
                jumpToMenuDetail(danceMenuId);
            }
        });

        // Type 4 uses the notice adapter; every other value, including 0, uses the content
        // adapter.
        if (mMessageType == MESSAGE_TYPE_NOTICE) {
            rvPraiseMessage.setAdapter(userMessageNoticeContentAdapter);
        } else {
            rvPraiseMessage.setAdapter(userMessageContentAdapter);
        }

        // The loading indicator stays up until the first response or failure dismisses it.
        loadingHelper = new LoadingHelper();
        loadingHelper.show(getChildFragmentManager());

        inputTextMsgDialog = new InputTextMsgDialog();
        hideEmpty();
        fetchData(false);
    }

    /**
     * Requests one page; loadMore raises pageNum first, while the first call uses page 1.
     */
    private void fetchData(boolean loadMore) {
        // Drops calls while a request is in flight, such as repeated scroll events at the bottom
        // of the list.
        if(mIsRequesting){
            return;
        }

        // After a page came back empty, a toast is shown and no request is made.
        if(isHaveMoreMessage){
            ToastManager.show(BizApplication.getInstance(), "没有更多回复了！");
            return;
        }
        mIsRequesting = true;

        if (loadMore) {
            pageNum++;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("pageNumber", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        // A non-empty type string is sent as messageTypeStr; otherwise the int type is sent under
        // messageType, so only one of the two goes out.
        if(!ObjectHelper.isIllegal(mMessageTypeStr)){
            params.put("messageTypeStr", String.valueOf(mMessageTypeStr));
        }else{
            params.put(MESSAGE_TYPE, String.valueOf(mMessageType));
        }
        params.put("lastUserMessageId", String.valueOf(lastUserMessageId));

        BizRequest.getInstance().fetchUserCenterMessage(params, new RequestListener<BaseModel<UserCenterMessageModel>>() {
            @Override
            public void onResponse(BaseModel<UserCenterMessageModel> response) {
                // Both callbacks dismiss the loader and clear the flag first, so a later page can
                // be requested even when the response data is rejected.
                loadingHelper.dismiss();
                mIsRequesting = false;
                if (ObjectHelper.isIllegal(response.data)) {
                    return;
                }

                // The listener receives the unread counts and the server timestamp before the
                // entries are filtered.
                if (messageUpdateListener != null) {
                    messageUpdateListener.onUpdateUnReadMessageCount(mMessageType, response.data);
                    messageUpdateListener.onUpdateResponseTs(response.data.responseTs);
                }

                // checkData swaps userMessageList for its filtered copy before showContent reads
                // it, so a page of 25 entries that are all filtered out is treated as an empty
                // page.
                checkData(response.data);
                showContent(response.data);
            }

            @Override
            public void onFailure(Throwable t) {
                loadingHelper.dismiss();
                mIsRequesting = false;
                showEmpty();
            }
        });
    }

    private void showContent(UserCenterMessageModel data) {
        // An empty or missing list marks the end of the data and shows the empty view.
        if (data.userMessageList == null || data.userMessageList.size() <= 0) {
            isHaveMoreMessage = true;
            showEmpty();
            return;
        }
        rvPraiseMessage.setVisibility(View.VISIBLE);
        // addData is given the whole accumulated list, not just the new page.
        userMessageModelList.addAll(data.userMessageList);
        if (mMessageType == MESSAGE_TYPE_NOTICE) {
            userMessageNoticeContentAdapter.addData(userMessageModelList);
        }else{
            userMessageContentAdapter.addData(userMessageModelList);
        }

        // Example: if the first page ends with id 900, the next load-more request sends pageNumber
        // 2 and lastUserMessageId 900.
        lastUserMessageId = userMessageModelList.get(userMessageModelList.size()-1).userMessageId;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (GeTuiManager.isNotificationEnabled(BizApplication.getInstance())) {
            // onResume can run before initView has found the banner, so a null banner is skipped.
            if (rlMessagePushOpen == null) {
                return;
            }
            rlMessagePushOpen.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the reply input for the tapped message and restores any text that was kept from an
     * earlier attempt.
     */
    private void showInputMsgDialog() {
        if (inputTextMsgDialog != null) {
            AliLogManager.loge(TAG,"mCommentMsg" + mCommentMsg + "   mCommentType" + mCommentType);
            inputTextMsgDialog.setSendFailCommentMsg(mCommentMsg);
            inputTextMsgDialog.setPageType(mCommentType);
            // Replies target replyComment when there is one; otherwise they target the course id
            // when mCommentType is 1, or the dance-menu id in every other case.
            if (mUserMessageModel != null && mUserMessageModel.replyComment != null) {
                inputTextMsgDialog.setCommentModel(mUserMessageModel.replyComment);
            } else {
                if (mCommentType == 1) {
                    AliLogManager.loge(TAG,"mCourseId"+mCourseId);
                    inputTextMsgDialog.setCourseOrDanceMenuId(mCourseId);
                } else {
                    AliLogManager.loge(TAG,"mDanceMenuId"+mDanceMenuId);
                    inputTextMsgDialog.setCourseOrDanceMenuId(mDanceMenuId);
                }
            }

            // Both callbacks store the current text in mCommentMsg, so the next opening shows it
            // again, and then close the choice dialog.
            inputTextMsgDialog.setOnTextSendListener(new InputTextMsgDialog.OnTextSendListener() {
                @Override
                public void onTextSend(String msg, CommentModel replyComment) {
                    mCommentMsg = msg;
                    ToastManager.show(getContext(),"回复成功");
                    chooseFunctionDialog.dismissAllowingStateLoss();
                }

                @Override
                public void dismiss(String msg) {
                    mCommentMsg = msg;
                    chooseFunctionDialog.dismissAllowingStateLoss();
                }
            });
            // Showing an input dialog that is already added would fail, so it is only shown when
            // it is not yet attached.
            if(!inputTextMsgDialog.isAdded()) {
                inputTextMsgDialog.show(getChildFragmentManager(), YSJDCommentDetailDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Returns without navigating when commentModel is null; comment type 1 opens the course detail
     * with 3 and the comment, and any other type opens the dance-menu detail.
     */
    private void jumpToDetail(CommentModel commentModel){
        if(commentModel == null){
            return;
        }
        if(mCommentType == 1){
            YSJDCourseDetailActivity.start(getContext(), 3, commentModel);
        }else{
            YSJDCourseMenuDetailActivity.start(getContext(), commentModel);
        }
    }

    /**
     * An id of 0 or below is logged and causes no navigation.
     */
    private void jumpToMenuDetail(int danceMenuId){
        if(danceMenuId > 0){
            YSJDCourseMenuDetailActivity.start(getContext(), danceMenuId);
        }else{
            AliLogManager.loge(TAG,"jumpToMenuDetail danceMenuId == 0");
        }
    }


    private void showEmpty() {
        // A reply that arrives after the page was left finds no context for its resources.
        if (getContext() == null) {
            return;
        }
        rlEmptyContent.setVisibility(View.VISIBLE);
        // Likes and collects share the like text and praise image, comments have their own, and
        // notices or any other value get the notice text with the comment image.
        if (mMessageType == MESSAGE_TYPE_LIKE) {
            tvEmptyText.setText(getResources().getString(R.string.message_empty_like));
            ivEmptyImage.setImageResource(R.drawable.message_empty_praise);
        } else if (mMessageType == MESSAGE_TYPE_COMMENT) {
            tvEmptyText.setText(getResources().getString(R.string.message_empty_comment));
            ivEmptyImage.setImageResource(R.drawable.message_empty_comment);
        }else if (mMessageType == MESSAGE_TYPE_COLLECT) {
            tvEmptyText.setText(getResources().getString(R.string.message_empty_like));
            ivEmptyImage.setImageResource(R.drawable.message_empty_praise);
        }else {
            tvEmptyText.setText(getResources().getString(R.string.message_empty_notice));
            ivEmptyImage.setImageResource(R.drawable.message_empty_comment);
        }
    }

    private void hideEmpty() {
        rlEmptyContent.setVisibility(View.GONE);
    }

    /**
     * Detaches the load-more listener and dismisses the choice dialog, then clears the field so
     * that later null checks skip it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rvPraiseMessage != null && loadMoreRVOnScrollListener != null) {
            rvPraiseMessage.removeOnScrollListener(loadMoreRVOnScrollListener);
        }
        if (chooseFunctionDialog != null) {
            chooseFunctionDialog.dismissAllowingStateLoss();
            chooseFunctionDialog = null;
        }
    }

    /**
     * The listener is optional; fetchData checks it for null before each call.
     */
    public void setMessageUpdateListener(MessageUpdateListener messageUpdateListener) {
        this.messageUpdateListener = messageUpdateListener;
    }

    /**
     * Implemented by the host; it is called once for each successful response that has data.
     */
    public interface MessageUpdateListener {
        void onUpdateUnReadMessageCount(int messageType, UserCenterMessageModel data);

        void onUpdateResponseTs(long responseTs);
    }

    /**
     * 过滤掉缺少舞单或评论数据的消息
     */
    public void checkData(UserCenterMessageModel data) {
        // Only dance-menu content (contentType 2) is checked. Likes and collects without a
        // danceMenu are dropped, comments without a replyComment are dropped, and a comment whose
        // parentCommentId equals its rootCommentId also needs a danceMenu. Example: a comment with
        // parent 7 and root 7 and no danceMenu is dropped, while one with parent 8 and root 7 is
        // kept.
        if (data.userMessageList == null || data.userMessageList.isEmpty()) {
            return;
        }
        List<UserMessageModel> userMessageModels = new ArrayList<>();
        for (int i = 0; i < data.userMessageList.size(); i++) {
            UserMessageModel userMessageModel = data.userMessageList.get(i);
            boolean isAdd = true;
            if (userMessageModel.contentType == CONTENT_TYPE_DANCE_MENU) {
                if (userMessageModel.messageType == MESSAGE_TYPE_LIKE ||
                        userMessageModel.messageType == MESSAGE_TYPE_COLLECT) {
                    if (ObjectHelper.isIllegal(userMessageModel.danceMenu)) {
                        isAdd = false;
                    }
                } else if (userMessageModel.messageType == MESSAGE_TYPE_COMMENT) {
                    if (ObjectHelper.isIllegal(userMessageModel.replyComment)) {
                        isAdd = false;
                    } else if (userMessageModel.replyComment.parentCommentId == userMessageModel.replyComment.rootCommentId) {
                        if (ObjectHelper.isIllegal(userMessageModel.danceMenu)) {
                            isAdd = false;
                        }
                    }
                }
            }
            if (isAdd) {
                userMessageModels.add(userMessageModel);
            }
        }
        // The old list is cleared and the field then points to the new list, so callers that read
        // data.userMessageList afterwards see only the kept entries.
        data.userMessageList.clear();
        data.userMessageList = userMessageModels;
    }

    private int mCommentType;
    private boolean mIsRequesting = false;
    private int mPosition;
    private int mDanceMenuId;
    /**
     * Replaced with a new instance on each initChooseFunctionDialog call and set to null in
     * onDestroy.
     */
    private ChooseFunctionDialog chooseFunctionDialog;
    private UserMessageModel mUserMessageModel;
    private String mCommentMsg;
    private int mCourseId;
    private static final int COMMENT_TYPE_DANCE = 1;
    private static final int COMMENT_TYPE_DANCE_MENU = 2;

    private static final int MESSAGE_TYPE_LIKE = 1;
    private static final int MESSAGE_TYPE_COMMENT = 2;
    private static final int MESSAGE_TYPE_COLLECT = 3;
    private static final int MESSAGE_TYPE_NOTICE = 4;

    private static final int CONTENT_TYPE_COMMENT = 1;
    private static final int CONTENT_TYPE_DANCE_MENU = 2;

    /**
     * Item positions map to actions: 0 replies, 1 opens details, 2 shows the report toast, and 3
     * (present only when isDie is true) asks to confirm deletion. Each action closes the dialog.
     */
    private void initChooseFunctionDialog(boolean isDie) {
        chooseFunctionDialog = new ChooseFunctionDialog();
        List<String> itemList = new ArrayList<>();
        itemList.add("回复");
        itemList.add("查看详情");
        itemList.add("举报");
        if (isDie) {
            itemList.add("删除");
        }
        chooseFunctionDialog.setChooseItem(itemList, new ChooseFunctionDialog.OptionItemListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    showInputMsgDialog();
                    chooseFunctionDialog.dismissAllowingStateLoss();
                } else if (position == 1) {
                    if (mUserMessageModel != null) {
                        jumpToDetail(mUserMessageModel.replyComment);
                    }
                    chooseFunctionDialog.dismissAllowingStateLoss();
                } else if (position == 2) {
                    ToastManager.show(getContext(), getResources().getString(R.string.message_tip_off));
                    chooseFunctionDialog.dismissAllowingStateLoss();
                } else if (position == 3) {
                    showDeleteCommentConfirmDialog();
                    chooseFunctionDialog.dismissAllowingStateLoss();
                }
            }
        });
        // With four items, the delete entry at index 3 gets its own text color.
        if (itemList.size() == 4) {
            String specialTextColor = "#ff5c4d";
            chooseFunctionDialog.setSpecialTextColor(3, specialTextColor);
        }
    }

    /**
     * onPositive dismisses the choice dialog and onNegative starts deleteComment.
     */
    private void showDeleteCommentConfirmDialog() {
        AlertManager.show(getChildFragmentManager(), "删除评论？", "确认", "取消"
                , true, new AlertManager.AlertListener() {
                    @Override
                    public void onPositive() {
                        if (chooseFunctionDialog != null) {
                            chooseFunctionDialog.dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onNegative() {
                        deleteComment();
                    }
                });
    }

    /**
     * Sends the commentId of the stored replyComment; the request is skipped when the model or its
     * replyComment is illegal.
     */
    private void deleteComment() {
        if (ObjectHelper.isIllegal(mUserMessageModel) || ObjectHelper.isIllegal(mUserMessageModel.replyComment)) {
            return;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        int commentId = mUserMessageModel.replyComment.commentId;
        params.put("commentId", String.valueOf(commentId));
        BizRequest.getInstance().deleteComment(params, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> response) {
                // The response is ignored when the list is empty or mPosition is past its end; for
                // example, with 3 items and mPosition 3, 3 - 1 < 3 returns early.
                if (userMessageModelList == null || userMessageModelList.isEmpty()
                        || userMessageModelList.size() - 1 < mPosition) {
                    return;
                }
                if (ObjectHelper.isIllegal(response)) {
                    return;
                }

                if (chooseFunctionDialog != null) {
                    chooseFunctionDialog.dismissAllowingStateLoss();
                }
                updateMessageList();
            }

            @Override
            public void onFailure(Throwable t) {
                if (chooseFunctionDialog != null) {
                    chooseFunctionDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Removes the stored position. If the list is now empty the empty view is shown; otherwise the
     * content adapter is told about the removal and about the shifted rows. Example: 5 items with
     * mPosition 1 leave 4, so rows 1 to 3 (a count of 3) are marked changed.
     */
    private void updateMessageList() {
        userMessageModelList.remove(mPosition);
        if (userMessageModelList.isEmpty()) {
            showEmpty();
        } else {
            userMessageContentAdapter.notifyItemRemoved(mPosition);
            userMessageContentAdapter.notifyItemRangeChanged(mPosition, userMessageModelList.size() - mPosition);
        }
    }
}
