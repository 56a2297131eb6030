/*
 * Shows a paged list of comments for either a course or a dance menu and keeps it in step with the
 * user's likes, replies and deletions. initView reads the arguments and calls getCommentList,
 * which sends a page request. requestListener passes each valid page to dealAndshowComment, where
 * duplicateRemove appends new comments to mCommentList, the list the adapter renders, and
 * showNormal or showError switches between the list and the empty view. Taps from the adapter and
 * the child-comment views go through dealCommentClick to reusable option, input and detail
 * dialogs. The first-level position and the target comment are stored on each dialog before it is
 * shown and read back in its callbacks. Results of like, reply and delete requests update
 * mCommentList in place and notify the adapter, the detail dialog and CommentFragmentListener.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDCommentAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.CommentListModel;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.view.ChildCommentView;
import com.rennorel.android.biz.course.justdance.solo.view.InputTextMsgDialog;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDCommentDetailDialog;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.me.ChooseFunctionDialog;
import com.rennorel.android.biz.me.UserPersonalPageActivity;
import com.rennorel.android.biz.me.adapter.LoadMoreRVOnScrollListener;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MD5Utils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.ToastManager;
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
 * Fragment whose content is one RecyclerView of first-level comments, each carrying a
 * childCommentList of replies; the hot/newest tabs and the empty view share the same root
 * container.
 */
public class YSJDCommentFragment extends BaseFragment {
    private static final String TAG = "YSJDCommentFragment";
    /**
     * 课程评论页
     */
    public static final int PAGE_TYPE_DANCE = 1;
    /**
     * 舞单评论页
     */
    public static final int PAGE_TYPE_DANCE_MENU = 2;

    /**
     * Argument key for the page type; the two PAGE_TYPE constants choose both the request method
     * and the id parameter name in getCommentList.
     */
    private static final String KEY_PAGE_TYPE = "key_page_type";

    private RelativeLayout rlRootContainer;
    private RelativeLayout rlContent;
    private RelativeLayout rlEmpty;
    private TextView tvEmpty;

    private TextView tvHot;
    private TextView tvNewest;

    private RecyclerView rvComment;

    /**
     * Same list instance the adapter was built with in initRecyclerView, so changing it in place
     * and calling notifyItem* is what refreshes the screen.
     */
    private List<CommentModel> mCommentList;
    /**
     * Ids of every first-level comment held in mCommentList, used by duplicateRemove to drop
     * repeats across pages; entries are added on load and on a new top-level comment, and removed
     * when a root comment is deleted.
     */
    private List<Integer> mCommentIdList;
    private YSJDCommentAdapter mCommentAdapter;

    /**
     * Set to the text of the last sent message in onTextSend and handed to the input dialog
     * through setSendFailCommentMsg each time it is shown.
     */
    private String mSendFailMsg;

    /**
     * Both option dialogs are built once on first use and then reused; only their tag values are
     * replaced before each show.
     */
    private ChooseFunctionDialog mMineCommentOptionDialog;
    private ChooseFunctionDialog mOtherCommentOptionDialog;

    private InputTextMsgDialog mInputTextMsgDialog;

    private YSJDCommentDetailDialog mCommentDetailDialog;

    /**
     * Stays null if there was no activity during initView, and copyTextToClipBoard then does
     * nothing.
     */
    private ClipboardManager cmb;

    private static final int SORT_TYPE_HOT = 1;
    private static final int SORT_TYPE_NEWEST = 2;
    /**
     * Starts at hot; the tab colours follow this value only after a successful response, in
     * changeHotOrNewestStatus.
     */
    private int mSortType = SORT_TYPE_HOT;
    /**
     * A value of zero or less (the -1 default when there are no arguments) makes initView show the
     * empty view, and getCommentList refuses to send requests.
     */
    private int mCourseOrDanceMenuId;
    private static final String KEY_COURSE_OR_DANCE_MENU_ID = "key_course_or_dance_menu_id";

    /**
     * Comment whose root should be opened in the detail dialog once the list loads; it is cleared
     * only when that dialog is actually shown.
     */
    private CommentModel mCommentModel;

    /**
     * One-based page number: raised before a load-more request, reset to 1 on a sort change, and
     * stepped back by one when a request fails so the same page is asked for again next time.
     */
    private int pageNum = 1;
    private static final int PAGE_SIZE = 25;
    /**
     * Set before a list request is sent and cleared in both listener callbacks; while true,
     * further list requests and sort changes are ignored.
     */
    private boolean mIsRequesting = false;
    /**
     * Written by duplicateRemove from each page's size; when false, a load-more attempt only shows
     * a toast.
     */
    private boolean haveMoreData = true;
    /**
     * Zero until initView reads the arguments; a value matching neither page type sends no list
     * request.
     */
    private int mPageType = 0;

    /**
     * Read when the other-comment option dialog is first built, to decide whether it gets a delete
     * entry, and again when that entry is tapped.
     */
    private boolean mIsDanceMenuOwner;
    private static final String KEY_IS_DANCE_MENU_OWNER = "key_is_dance_menu_owner";

    /**
     *
     * @param pageType 页面类型
     * @param courseOrDanceMenuId 课程或套餐Id
     * @param commentModel 默认进来展示Dialog的那个评论
     */
    public static YSJDCommentFragment newInstance(int pageType, int courseOrDanceMenuId, CommentModel commentModel) {
        // Packs the page type, the id and the comment to highlight into the arguments, so initView
        // can read them back after the fragment is recreated; the comment is stored as
        // Serializable under the key "comment".
        YSJDCommentFragment fragment = new YSJDCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PAGE_TYPE, pageType);
        bundle.putInt(KEY_COURSE_OR_DANCE_MENU_ID, courseOrDanceMenuId);
        bundle.putSerializable("comment", commentModel);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The owner flag lives only in the field, not in the arguments, so it should be set before the
     * other-comment option dialog is first opened.
     */
    public void setIsDanceMenuOwner(boolean isDanceMenuOwner) {
        mIsDanceMenuOwner = isDanceMenuOwner;
    }

    private CommentFragmentListener mCommentFragmentListener;
    /**
     * Implemented by the host to keep a total comment count in step: a new comment reports (false,
     * 1), and a deleted root reports (true, its replyCount + 1).
     */
    public interface CommentFragmentListener {
        /**
         * 评论发生变化，包括增加，删除
         * @param isDelete 是否删除
         * @param changeCount 变动的个数
         */
        void onCommentChange(boolean isDelete, int changeCount);
    }

    public void setCommentFragmentListener(CommentFragmentListener commentFragmentListener) {
        mCommentFragmentListener = commentFragmentListener;
    }

    /**
     * Reads the arguments before any view work, because getCommentList depends on mPageType and
     * mCourseOrDanceMenuId. It finds the views, wires the tabs and the list, then either shows the
     * empty view or loads page one.
     */
    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        // With no arguments the page falls back to the course type, an id of -1 and no highlighted
        // comment, and the -1 id leads to showError below.
        mPageType = getArguments() != null ? getArguments().getInt(KEY_PAGE_TYPE) : PAGE_TYPE_DANCE;
        mCourseOrDanceMenuId = getArguments() != null ? getArguments().getInt(KEY_COURSE_OR_DANCE_MENU_ID) : -1;
        mCommentModel = getArguments() != null ? (CommentModel) getArguments().getSerializable("comment") : null;
        rlRootContainer = (RelativeLayout) rootView.findViewById(R.id.rl_root_container);
        rlContent = (RelativeLayout) rootView.findViewById(R.id.rl_content);
        rlEmpty = (RelativeLayout) rootView.findViewById(R.id.rl_empty);
        tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
        // Runs after rlEmpty and tvEmpty are found, because resizeEmptyView returns early when
        // either one is null.
        resizeEmptyView();
        tvHot = (TextView) rootView.findViewById(R.id.tv_comment_hot);
        tvNewest = (TextView) rootView.findViewById(R.id.tv_comment_newest);
        rvComment = (RecyclerView) rootView.findViewById(R.id.rv_comment);
        tvHot.setOnClickListener(v -> {
            // Taps that DisplayUtils.isFastDoubleClickNew reports for this view's id are dropped,
            // so a quick double tap cannot fire two sort requests.
            if(DisplayUtils.isFastDoubleClickNew(tvHot.getId())) {
                return;
            } else {
                onChangeSortTypeClick(SORT_TYPE_HOT);
            }
        });
        tvNewest.setOnClickListener(v -> {
            if(DisplayUtils.isFastDoubleClickNew(tvNewest.getId())) {
                return;
            } else {
                onChangeSortTypeClick(SORT_TYPE_NEWEST);
            }
        });
        // Must run before getCommentList: it creates mCommentList and mCommentIdList, and
        // dealAndshowComment skips any response while mCommentList is null.
        initRecyclerView();

        if(mCourseOrDanceMenuId <= 0) {
            showError();
        } else {
            getCommentList(false, false);
        }
        if (getActivity() != null) {
            cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }
    }

    private void initRecyclerView() {
        mCommentList = new ArrayList<>();
        mCommentIdList = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvComment.setLayoutManager(linearLayoutManager);
        // The load-more listener calls getCommentList(true, false) when the list scrolls to its
        // end.
        rvComment.addOnScrollListener(loadMoreRVOnScrollListener);

        mCommentAdapter = new YSJDCommentAdapter(getActivity(), mCommentList);
        mCommentAdapter.setOnRootCommentClickListener(rootCommentClickListener);
        mCommentAdapter.setOnChildCommentItemClickListener(childCommentItemClickListener);
        rvComment.setAdapter(mCommentAdapter);
    }

    /**
     * Ignores a tap on the tab that is already active and any tap while a request is running. With
     * only two sort types, flipping mSortType has the same effect as assigning sortType. The
     * reload clears the list and starts again from page 1.
     */
    private void onChangeSortTypeClick(int sortType) {
        if(sortType == mSortType || mIsRequesting) {
            return;
        }
        if(mSortType == SORT_TYPE_HOT) {
            mSortType = SORT_TYPE_NEWEST;
        } else {
            mSortType = SORT_TYPE_HOT;
        }
        getCommentList(false, true);
    }

    private void changeHotOrNewestStatus() {
        if(mSortType == SORT_TYPE_HOT) {
            tvHot.setTextColor(Color.parseColor("#000000"));
            tvNewest.setTextColor(Color.parseColor("#999999"));
        } else {
            tvHot.setTextColor(Color.parseColor("#999999"));
            tvNewest.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Builds and sends one list request. The isSortChanged flag clears the local lists and resets
     * pageNum to 1, and isLoadMore moves to the next page; with both false the current pageNum is
     * reused. For example, the first load sends page 1, the next scroll sends page 2, and
     * switching tabs after that sends page 1 again.
     */
    private void getCommentList(boolean isLoadMore, boolean isSortChanged) {
        if(mCourseOrDanceMenuId <= 0) {
            return;
        }
        if(mIsRequesting) {
            return;
        }
        // Clearing both lists together keeps the duplicate filter in step with the visible list,
        // and resetting haveMoreData lets the reload pass the check below.
        if(isSortChanged) {
            if(mCommentList != null && !mCommentList.isEmpty()) {
                mCommentList.clear();
            }
            if(mCommentIdList != null && !mCommentIdList.isEmpty()) {
                mCommentIdList.clear();
            }
            haveMoreData = true;
        }
        // Only a load-more request can reach this point with haveMoreData false, because the
        // initial load starts with it true and a sort change resets it.
        if(!haveMoreData) {
            ToastManager.show(BizApplication.getInstance(), "没有更多回复了！");
            return;
        }
        mIsRequesting = true;
        if(isSortChanged) {
            pageNum = 1;
        } else if(isLoadMore) {
            pageNum++;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();

        // In newest order the id of the last loaded comment is sent as a cursor along with
        // pageNumber. After a sort change the list is empty, so the first page goes without it.
        if(mSortType == SORT_TYPE_NEWEST) {
            if(mCommentList != null && !mCommentList.isEmpty()) {
                int lastCommentId = mCommentList.get(mCommentList.size() - 1).commentId;
                if(lastCommentId > 0) {
                    params.put("lastCommentId", String.valueOf(lastCommentId));
                }
            }
        }

        params.put("sortType", String.valueOf(mSortType));
        // The id is sent as courseId for a course page and as danceMenuId for a dance-menu page;
        // the matching request method is chosen below.
        if(mPageType == PAGE_TYPE_DANCE) {
            params.put("courseId", String.valueOf(mCourseOrDanceMenuId));
        } else if(mPageType == PAGE_TYPE_DANCE_MENU) {
            params.put("danceMenuId", String.valueOf(mCourseOrDanceMenuId));
        }
        params.put("pageNumber", String.valueOf(pageNum));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        if(mPageType == PAGE_TYPE_DANCE) {
            BizRequest.getInstance().getDanceCommentList(params, requestListener);
        } else if(mPageType == PAGE_TYPE_DANCE_MENU){
            BizRequest.getInstance().getDanceMenuCommentList(params, requestListener);
        }
    }

    /**
     * Shared callback for every list request. It clears mIsRequesting first so the next request is
     * allowed, then either undoes the page step or hands the page on for display.
     */
    RequestListener<BaseModel<CommentListModel>> requestListener = new RequestListener<BaseModel<CommentListModel>>() {
        @Override
        public void onResponse(BaseModel<CommentListModel> response) {
            mIsRequesting = false;
            // A missing response, invalid data or a null comments list counts as a failure.
            // pageNum is stepped back, so if a load more had moved it from 2 to 3, the next scroll
            // asks for page 3 again.
            if(ObjectHelper.isIllegal(response) || response.isIllegal()
                    || ObjectHelper.isIllegal(response.data) || response.data.comments == null) {
                if(pageNum > 1) {
                    pageNum--;
                }
                return;
            }
            // Tab colours change only after data arrives, so a failed sort switch leaves the old
            // tab highlighted while mSortType already holds the new value.
            changeHotOrNewestStatus();
            dealAndshowComment(response.data.comments);
        }

        @Override
        public void onFailure(Throwable throwable) {
            // Page 1 is never decremented, so a failed first load is retried as page 1.
            mIsRequesting = false;
            if(pageNum > 1) {
                pageNum--;
            }
        }
    };

    /**
     * Handles taps on first-level rows. A root comment has no second-level position, so -1 is
     * passed.
     */
    YSJDCommentAdapter.RootCommentClickListener rootCommentClickListener = new YSJDCommentAdapter.RootCommentClickListener() {
        @Override
        public void onRootCommentClick(int firstCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail) {
            LogHelper.i(TAG, "onRootCommentClick postion : " + firstCommentPosition);
            // The adapter's flag is passed as isFromCommentDetailClick, which decides whether an
            // option dialog or the input dialog opens; isFromCommentDetail stays false because the
            // tap came from the main list.
            dealCommentClick(firstCommentPosition, -1, operatorComment, isFromCommentDetail, false);
        }

        @Override
        public void onUserAvatarAreaClick(int firstCommentPosition, CommentModel operatorComment) {
            if(ObjectHelper.isIllegal(operatorComment) || ObjectHelper.isIllegal(operatorComment.user)) {
                return;
            }
            jumpToUserPersonal(operatorComment.user.userId);
        }

        @Override
        public void onLikeClick(int position, CommentModel commentModel) {
            // Marked as a first-level comment and not from the detail dialog, so the result
            // updates mCommentList directly.
            postLikeStatus(position, commentModel, true, false);
        }
    };

    ChildCommentView.ChildCommentItemClickListener childCommentItemClickListener = new ChildCommentView.ChildCommentItemClickListener() {
        @Override
        public void onMoreClick(int position) {
            // The position comes straight from the view; only an empty list is checked before
            // reading from it.
            if(mCommentList == null  || mCommentList.isEmpty()) {
                return;
            }
            // Opens the detail dialog for the tapped root comment and records its list position on
            // the dialog.
            showWholeCommentDialog(mCommentList.get(position).commentId, position);
        }

        @Override
        public void onCommentClick(int firstCommentPosition, CommentModel operatorComment, boolean isFromCommentDetailClick) {
            LogHelper.i(TAG, "onCommentClick");
            dealCommentClick(firstCommentPosition, -1, operatorComment, isFromCommentDetailClick, false);
        }

        // Chooses whose page to open: inside the detail dialog it is the user of the parent
        // comment (the one replied to), and in the main list it is the comment's own user. A
        // missing user shows the deregistered-user toast.
        @Override
        public void onUserNameClick(int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail) {
            if(ObjectHelper.isIllegal(operatorComment)
                    || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                return;
            }
            if(isFromCommentDetail) {
                if((!ObjectHelper.isIllegal(operatorComment.parentComment)) && (!ObjectHelper.isIllegal(operatorComment.parentComment.user))) {
                    jumpToUserPersonal(operatorComment.parentComment.user.userId);
                } else {
                    ToastManager.show(BizApplication.getInstance(), "用户已注销");
                }
            } else {
                if(ObjectHelper.isIllegal(operatorComment.user)) {
                    ToastManager.show(BizApplication.getInstance(), "用户已注销");
                } else {
                    jumpToUserPersonal(operatorComment.user.userId);
                }
            }
        }
    };

    /**
     * The scroll listener only requests; the guards in getCommentList stop overlapping calls and
     * calls past the last page.
     */
    LoadMoreRVOnScrollListener loadMoreRVOnScrollListener = new LoadMoreRVOnScrollListener() {
        @Override
        public void onLoadMore() {
            getCommentList(true, false);
        }
    };

    /**
     * Runs only while the activity is alive. Merges the page, then shows the empty view or the
     * list. If a comment was passed in, it looks for that comment's root among the loaded roots: a
     * root comment with id 42 and rootCommentId 0 looks for 42, and a reply with id 57 and
     * rootCommentId 42 also looks for 42. A root not yet loaded leaves mCommentModel set, so a
     * later page can still open it.
     */
    private void dealAndshowComment(List<CommentModel> requestCommentList) {
        if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing() && mCommentList != null) {
            duplicateRemove(requestCommentList);
            if(mCommentList.isEmpty()) {
                LogHelper.i(TAG, "showError");
                showError();
            } else {
                showNormal();
                if(mCommentModel != null) {
                    int rootCommentId;
                    // A rootCommentId of 0 marks the passed comment as a root itself, so its own
                    // id is the one to find.
                    if(mCommentModel.rootCommentId == 0) {
                        rootCommentId = mCommentModel.commentId;
                    } else {
                        rootCommentId = mCommentModel.rootCommentId;
                    }
                    int position = -1;
                    // The loop does not stop early, so if an id appears more than once the last
                    // match is used.
                    for(int i=0; i< mCommentList.size(); i++) {
                        AliLogManager.loge(TAG, "mCommentModel.commentId : " + mCommentModel.commentId + "mCommentModel.rootCommentId : "
                         + mCommentModel.rootCommentId + " mCommentList.get(i).commentId : " + mCommentList.get(i).commentId);
                        if(mCommentList.get(i).commentId == rootCommentId) {
                            position = i;
                        }
                    }
                    if(position >= 0) {
                        AliLogManager.loge(TAG, "position : " + position);
                        showWholeCommentDialog(rootCommentId, position);
                    }
                }
            }
        }
    }

    /**
     * 去掉重复的数据
     */
    private void duplicateRemove(List<CommentModel> requestCommentList) {
        // Adds only comments whose ids are new and decides haveMoreData from the raw page size,
        // not the filtered one. For example, a full page of 25 with 3 repeats adds 22 and keeps
        // haveMoreData true; a page of 10 adds them and sets it false; a page made only of repeats
        // adds nothing and sets it false.
        if(mCommentIdList != null) {
            List<CommentModel> requestNoDuplicateList = new ArrayList<>();
            for(CommentModel commentModel : requestCommentList) {
                if(!mCommentIdList.contains(commentModel.commentId)) {
                    requestNoDuplicateList.add(commentModel);
                    mCommentIdList.add(commentModel.commentId);
                }
            }
            if(!requestNoDuplicateList.isEmpty()) {
                // A page shorter than PAGE_SIZE is taken as the last one.
                if(requestCommentList.size() != PAGE_SIZE) {
                    haveMoreData = false;
                } else {
                    haveMoreData = true;
                }
                mCommentList.addAll(requestNoDuplicateList);
            } else {
                haveMoreData = false;
            }
        } else {
            // If the id list is null it is rebuilt from this page alone and the whole page is
            // appended without filtering; an empty page ends paging.
            mCommentIdList = new ArrayList<>();
            if(requestCommentList.isEmpty()) {
                haveMoreData = false;
            } else if(requestCommentList.size() != PAGE_SIZE) {
                haveMoreData = false;
            } else {
                haveMoreData = true;
            }
            for(CommentModel commentModel : requestCommentList) {
                mCommentIdList.add(commentModel.commentId);
            }
            mCommentList.addAll(requestCommentList);
        }
    }

    /**
     * Used both for an invalid id and for an empty result. It hides the list, shows the empty view
     * and sets the grey background, and does nothing without an activity.
     */
    private void showError() {
        if(getActivity() == null) {
            return;
        }
        if(rlContent != null && rlEmpty != null) {
            if(rlContent.getVisibility() == View.VISIBLE) {
                rlContent.setVisibility(View.GONE);
            }
            if(rlEmpty.getVisibility() != View.VISIBLE) {
                rlEmpty.setVisibility(View.VISIBLE);
            }
        }
        if(rlRootContainer != null) {
            rlRootContainer.setBackgroundResource(R.color.gray_f7f7f7);
        }
    }

    /**
     * Hands the current mCommentList to the adapter through setDatas before swapping visibility,
     * which also covers the first comment added while the empty view was showing.
     */
    private void showNormal() {
        LogHelper.i(TAG, "showNormal");
        if(rlContent != null && rlEmpty != null) {
            if(rlContent.getVisibility() != View.VISIBLE) {
                rlContent.setVisibility(View.VISIBLE);
            }
            if(mCommentAdapter != null && mCommentList != null) {
                mCommentAdapter.setDatas(mCommentList);
            }
            if(rlEmpty.getVisibility() == View.VISIBLE) {
                rlEmpty.setVisibility(View.GONE);
            }
        }
        if(rlRootContainer != null) {
            rlRootContainer.setBackgroundResource(R.color.white);
        }
    }

    /**
     * Sends the opposite of the current like state and changes local state only after the server
     * answers. The isPostingLikeStatus flag on the model drops repeat taps on the same comment
     * while a request is pending. Requests from the detail dialog report back to it, and the
     * others update the main list.
     */
    private void postLikeStatus(int position, CommentModel commentModel, boolean isFirstComment, boolean isFromDetailDialog) {
        if(commentModel.isPostingLikeStatus) {
            return;
        }
        commentModel.isPostingLikeStatus = true;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("commentId", String.valueOf(commentModel.commentId));

        // XOR with 1 flips the bit: a comment the user already likes (1) sends 0, and an unliked
        // one (0) sends 1.
        params.put("likeStatus", String.valueOf((commentModel.userLike ? 1 : 0) ^ (1)) );
        BizRequest.getInstance().updateCommentLike(params, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> response) {
                if(ObjectHelper.isIllegal(response) || response.isIllegal()) {
                    return;
                }
                // Detail-dialog likes are passed on to notifyCommentDetailDialogLike, which clears
                // the pending flag on the list's copy of the root and updates the dialog.
                if(isFromDetailDialog) {
                    notifyCommentDetailDialogLike(position, isFirstComment, commentModel, true);
                } else {
                    // The flag is cleared before the flip so the row can be tapped again; indexOf
                    // finds the row to redraw, and a model no longer in the list is left alone.
                    commentModel.isPostingLikeStatus = false;
                    updateLikeStatus(commentModel);
                    int index = mCommentList.indexOf(commentModel);
                    if(index >= 0) {
                        mCommentList.set(index, commentModel);
                        mCommentAdapter.notifyItemChanged(index);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // On failure the pending flag is cleared and the row redrawn without changing the
                // like state or the count.
                if(isFromDetailDialog) {
                    notifyCommentDetailDialogLike(position, isFirstComment, commentModel, false);
                } else {
                    commentModel.isPostingLikeStatus = false;
                    int index = mCommentList.indexOf(commentModel);
                    if(index >= 0) {
                        mCommentList.set(index, commentModel);
                        mCommentAdapter.notifyItemChanged(index);
                    }
                }
            }
        });
    }

    /**
     * Flips userLike and moves likeCount by one in the same direction: false with 7 likes becomes
     * true with 8. Nothing changes while the adapter or the list is null.
     */
    private void updateLikeStatus(CommentModel commentModel) {
        if(mCommentAdapter != null && mCommentList != null) {
            if(commentModel.userLike) {
                commentModel.userLike = false;
                commentModel.likeCount--;
            } else {
                commentModel.userLike = true;
                commentModel.likeCount++;
            }
        }
    }

    /**
     * @param firstCommentPosition 一级评论位置
     * @param secondCommentPosition 二级评论位置
     * @param operatorComment 操作对象
     * @param isFromCommentDetailClick 为true时弹出操作选项
     * @param isFromCommentDetail 是否来自评论详情弹窗
     */
    private void dealCommentClick(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetailClick, boolean isFromCommentDetail) {
        // Routes a comment tap. When isFromCommentDetailClick is true, an option dialog for mine
        // or for others opens. Otherwise the user's own comment opens its options, and anyone
        // else's opens the reply box directly. The isFromCommentDetail flag is only passed along,
        // to tell later callbacks where to apply the result.
        if(isFromCommentDetailClick) {
            showOperatorOptionDialog(firstCommentPosition, secondCommentPosition, operatorComment, isFromCommentDetail);
        } else {
            if(isMySelf(operatorComment)) {
                showMineCommentOperatorOptionDialog(firstCommentPosition, secondCommentPosition, operatorComment, isFromCommentDetail);
            } else {
                LogHelper.i(TAG, "dealCommentClick showInputMsgDialog");
                showInputMsgDialog(firstCommentPosition, secondCommentPosition, operatorComment, isFromCommentDetail);
            }
        }
    }

    /**
     * Decides ownership by comparing MD5 hashes of the comment's user id and the logged-in id,
     * both as decimal strings. A null comment, a missing user, an id of zero or less, or an empty
     * hash all count as not mine.
     */
    private boolean isMySelf(CommentModel operatorComment) {
        if(operatorComment == null) {
            return false;
        }
        if(operatorComment.user == null) {
            return false;
        }
        if(operatorComment.user.userId <= 0) {
            return false;
        }
        String commentUserId = String.valueOf(operatorComment.user.userId);
        String commentUserIdMd5 = MD5Utils.getMd5Value(commentUserId);
        if(TextUtils.isEmpty(commentUserIdMd5)) {
            return false;
        }
        String userIdMd5 = MD5Utils.getMd5Value(LoginController.getUserId());
        if(userIdMd5.equals(commentUserIdMd5)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the reply box once with a shared send listener. Each call then stores its context on
     * the dialog: the first-level position, the second-level position, the source flag and the
     * target comment. onTextSend reads these back, so they must be set before the dialog is shown.
     * A null target means a new top-level comment rather than a reply.
     */
    public void showInputMsgDialog(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail) {
        LogHelper.i(TAG, "showInputMsgDialog firstCommentPosition : " + firstCommentPosition + " secondCommentPosition : " + secondCommentPosition + " commentModel == null : " + (operatorComment == null) + " isFromCommentDetail : " + isFromCommentDetail);
        if(mInputTextMsgDialog == null) {
            mInputTextMsgDialog = new InputTextMsgDialog();
            mInputTextMsgDialog.setOnTextSendListener(new InputTextMsgDialog.OnTextSendListener() {
                @Override
                public void onTextSend(String msg, CommentModel commentModel) {
                    // Called after the dialog reports a sent comment; commentModel is the new
                    // comment, and the stored target comment says what it replies to.
                    if(mInputTextMsgDialog == null || mCommentList == null) {
                        return;
                    }
                    int tagFirstCommentPosition = mInputTextMsgDialog.getPosition();
                    // A stored position past the end of the list (for example after a deletion)
                    // drops the update without the success toast.
                    if(tagFirstCommentPosition > mCommentList.size() - 1) {
                        return;
                    }
                    ToastManager.show(BizApplication.getInstance(), "发送成功");
                    int tagSecondCommentPosition = mInputTextMsgDialog.getTagInt();
                    LogHelper.i(TAG, "showInputMsgDialog onTextSend tagFirstCommentPosition : " + tagFirstCommentPosition + " tagSecondCommentPosition : " + tagSecondCommentPosition);

                    CommentModel operatorComment = mInputTextMsgDialog.getCommentModel();
                    mSendFailMsg = msg;
                    boolean isFromCommentDetail = mInputTextMsgDialog.getTagBoolean();
                    // Every successful send counts as one added comment for the host, whether it
                    // is a root comment or a reply.
                    if(mCommentFragmentListener != null) {
                        mCommentFragmentListener.onCommentChange(false, 1);
                    }
                    // Replies made from the detail dialog update both the list and the dialog;
                    // others update only the list.
                    if(isFromCommentDetail) {
                        notifyCommentDetailDialogReply(tagFirstCommentPosition, tagSecondCommentPosition, commentModel);
                    } else {
                        updateUserReply(operatorComment, commentModel, tagFirstCommentPosition);
                    }
                }

                @Override
                public void dismiss(String msg) {
                }
            });
        }
        mInputTextMsgDialog.setSendFailCommentMsg(mSendFailMsg);
        mInputTextMsgDialog.setPageType(mPageType);
        mInputTextMsgDialog.setPosition(firstCommentPosition);
        mInputTextMsgDialog.setTagBoolean(isFromCommentDetail);
        mInputTextMsgDialog.setTagInt(secondCommentPosition);
        // A target comment turns this into a reply, with a hint naming the target's user. Without
        // one the dialog gets the course or dance-menu id so the comment is posted at the top
        // level, and the hint inviting the first comment appears only while the list is empty.
        if(operatorComment != null) {
            mInputTextMsgDialog.setCommentModel(operatorComment);
            if(operatorComment.user != null) {
                mInputTextMsgDialog.setHint("回复" + operatorComment.user.userName + ": ");
            }
        } else {
            if(mCommentList != null && mCommentList.isEmpty()) {
                // 发表评论
                mInputTextMsgDialog.setHint("发表评论，抢沙发喽");
            }
            mInputTextMsgDialog.setCourseOrDanceMenuId(mCourseOrDanceMenuId);
        }
        // Checking isAdded keeps a second tap from showing the same dialog instance twice.
        if(!mInputTextMsgDialog.isAdded()) {
            mInputTextMsgDialog.show(getChildFragmentManager(), InputTextMsgDialog.class.getSimpleName());
        }
    }

    /**
     * For a new top-level comment (null target) it inserts at the head, records its id and
     * refreshes through showNormal, which also leaves the empty view. For a reply it prepends to
     * the root's childCommentList, creating the list if needed, raises replyCount and redraws only
     * that row.
     */
    private void updateUserReply(CommentModel operatorComment, CommentModel commentReply, int sendPosition) {
        if(mCommentList != null) {
            LogHelper.i(TAG, "updateUserReply mCommentList.size : " + mCommentList.size());
        }
        LogHelper.i(TAG, "updateUserReply operatorComment == null : " + (operatorComment == null) + " sendPosition : " + sendPosition);
        if(operatorComment == null) {
            mCommentList.add(0, commentReply);
            if(mCommentIdList != null) {
                mCommentIdList.add(commentReply.commentId);
            }
            showNormal();
        } else {
            if(mCommentList.get(sendPosition).childCommentList != null) {
                mCommentList.get(sendPosition).childCommentList.add(0, commentReply);
            } else {
                List<CommentModel> childCommentList = new ArrayList<>();
                childCommentList.add(commentReply);
                mCommentList.get(sendPosition).childCommentList = childCommentList;
            }
            mCommentList.get(sendPosition).replyCount++;
            mCommentAdapter.notifyItemChanged(sendPosition);
        }
    }

    /**
     * Opens the option dialog that matches whose comment was tapped.
     */
    private void showOperatorOptionDialog(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail) {
        if(isMySelf(operatorComment)) {
            showMineCommentOperatorOptionDialog(firstCommentPosition, secondCommentPosition, operatorComment, isFromCommentDetail);
        } else {
            showOtherCommentOperatorOptionDialog(firstCommentPosition, secondCommentPosition, operatorComment, isFromCommentDetail);
        }
    }

    /**
     * Options for the user's own comment, by index: 0 reply, 1 copy, 2 delete, with the delete
     * entry given its own colour. The tapped comment's context is stored on the dialog before each
     * show and read back in onItemClick, because the listener is built only once.
     */
    private void showMineCommentOperatorOptionDialog(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail) {
        if(mMineCommentOptionDialog == null) {
            List<String> strings = new ArrayList<>();
            strings.add("回复");
            strings.add("复制");
            strings.add("删除");
            mMineCommentOptionDialog = new ChooseFunctionDialog();
            mMineCommentOptionDialog.setSpecialTextColor(2, "#ff5c4d");
            mMineCommentOptionDialog.setChooseItem(strings, new ChooseFunctionDialog.OptionItemListener() {
                @Override
                public void onItemClick(int position) {
                    if(mMineCommentOptionDialog == null) {
                        return;
                    }
                    int operatorFirstCommentPosition = mMineCommentOptionDialog.getFirstCommentPosition();
                    int operatorSecondCommentPosition = mMineCommentOptionDialog.getTagInt();
                    CommentModel operatorComment = (CommentModel) mMineCommentOptionDialog.getTagObject();
                    boolean isFromCommentDetail = mMineCommentOptionDialog.getTagBoolean();
                    // Without a valid first-level position or a target comment the tap does
                    // nothing and the dialog stays open.
                    if(operatorFirstCommentPosition < 0 || operatorComment == null) {
                        return;
                    }
                    if(position == 0) {
                        LogHelper.i(TAG, "showMineCommentOperatorOptionDialog onItemClick optionPosition == 0 operatorFirstCommentPosition : " + operatorFirstCommentPosition + " operatorSecondCommentPosition : " + operatorSecondCommentPosition + " operatorComment : " + operatorComment.commentId);
                        showInputMsgDialog(operatorFirstCommentPosition, operatorSecondCommentPosition, operatorComment, isFromCommentDetail);
                        mMineCommentOptionDialog.dismissAllowingStateLoss();
                    } else if(position == 1) {
                        copyTextToClipBoard(operatorComment.commentContent);
                        mMineCommentOptionDialog.dismissAllowingStateLoss();
                    } else if(position == 2) {
                        // The dialog stays open here; it is closed by the confirm dialog's cancel
                        // or after the delete request returns.
                        showDeleteCommentConfirmDialog(operatorFirstCommentPosition, operatorSecondCommentPosition, operatorComment, isFromCommentDetail, true);
                    }
                }
            });
        }
        mMineCommentOptionDialog.setFirstCommentPosition(firstCommentPosition);
        mMineCommentOptionDialog.setTagInt(secondCommentPosition);
        mMineCommentOptionDialog.setTagObject(operatorComment);
        mMineCommentOptionDialog.setTagBoolean(isFromCommentDetail);
        if(!mMineCommentOptionDialog.isAdded()) {
            mMineCommentOptionDialog.show(getChildFragmentManager(), ChooseFunctionDialog.class.getSimpleName());
        }
    }

    /**
     * Options for someone else's comment: 0 reply, 1 copy, 2 report, plus 3 delete when the page
     * is a dance menu and the viewer owns it.
     */
    private void showOtherCommentOperatorOptionDialog(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail) {
        if(mOtherCommentOptionDialog == null) {
            List<String> strings = new ArrayList<>();
            strings.add("回复");
            strings.add("复制");
            strings.add("举报");
            // The option list is fixed when the dialog is first built, so the owner flag must be
            // set before this point.
            if(mPageType == PAGE_TYPE_DANCE_MENU && mIsDanceMenuOwner) {
                strings.add("删除");
            }
            mOtherCommentOptionDialog = new ChooseFunctionDialog();
            mOtherCommentOptionDialog.setChooseItem(strings, new ChooseFunctionDialog.OptionItemListener() {
                @Override
                public void onItemClick(int position) {
                    if(mOtherCommentOptionDialog == null) {
                        return;
                    }
                    int operatorFirstCommentPosition = mOtherCommentOptionDialog.getFirstCommentPosition();
                    int operatorSecondCommentPosition = mOtherCommentOptionDialog.getTagInt();
                    boolean isFromCommentDetail = mOtherCommentOptionDialog.getTagBoolean();
                    CommentModel operatorComment = (CommentModel) mOtherCommentOptionDialog.getTagObject();
                    if(operatorFirstCommentPosition < 0 || operatorComment == null) {
                        return;
                    }
                    if(position == 0) {
                        LogHelper.i(TAG, "showOtherCommentOperatorOptionDialog onItemClick optionPosition == 0");
                        showInputMsgDialog(operatorFirstCommentPosition, operatorSecondCommentPosition, operatorComment, isFromCommentDetail);
                        mOtherCommentOptionDialog.dismissAllowingStateLoss();
                    } else if(position == 1) {
                        copyTextToClipBoard(operatorComment.commentContent);
                        mOtherCommentOptionDialog.dismissAllowingStateLoss();
                    } else if(position == 2) {
                        ToastManager.show(BizApplication.getInstance(), "举报成功，我们将尽快受理");
                        mOtherCommentOptionDialog.dismissAllowingStateLoss();
                    } else if(position == 3) {
                        // Rechecked on tap, so index 3 does nothing when the delete entry's
                        // conditions no longer hold.
                        if(mPageType == PAGE_TYPE_DANCE_MENU && mIsDanceMenuOwner) {
                            showDeleteCommentConfirmDialog(operatorFirstCommentPosition, operatorSecondCommentPosition, operatorComment, isFromCommentDetail, false);
                        }
                    }
                }
            });
        }
        mOtherCommentOptionDialog.setFirstCommentPosition(firstCommentPosition);
        mOtherCommentOptionDialog.setTagInt(secondCommentPosition);
        mOtherCommentOptionDialog.setTagObject(operatorComment);
        mOtherCommentOptionDialog.setTagBoolean(isFromCommentDetail);
        if(!mOtherCommentOptionDialog.isAdded()) {
            mOtherCommentOptionDialog.show(getChildFragmentManager(), ChooseFunctionDialog.class.getSimpleName());
        }
    }

    /**
     * Opens or refreshes the detail dialog for one root comment. setTagInt stores the root's list
     * position, which onCommentClick, onReplyClick and notifyCommentDetailDialogLike read to find
     * the row in mCommentList. The listener is attached once, when the dialog is created.
     */
    private void showWholeCommentDialog(int commentId, int position) {
        if (mCommentDetailDialog == null) {
            mCommentDetailDialog = new YSJDCommentDetailDialog();
            mCommentDetailDialog.setCommentDetailListener(new YSJDCommentDetailDialog.CommentDetailListener() {
                @Override
                public void onLikeClick(int secondCommentPosition, CommentModel commentModel, boolean isFirstComment) {
                    postLikeStatus(secondCommentPosition, commentModel, isFirstComment, true);
                }

                @Override
                public void onCommentClick(int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetailClick, boolean isFirstComment) {
                    if(mCommentDetailDialog == null) {
                        return;
                    }
                    LogHelper.i(TAG, "showWholeCommentDialog onCommentClick");
                    int operatorFirstCommentPosition = mCommentDetailDialog.getTagInt();
                    // isFirstComment is passed as isFromCommentDetailClick, so tapping the root
                    // inside the dialog opens options while tapping a reply from someone else
                    // opens the reply box; the source flag is true so results go back to the
                    // dialog.
                    dealCommentClick(operatorFirstCommentPosition, secondCommentPosition, operatorComment, isFirstComment, true);
                }

                @Override
                public void onReplyClick(CommentModel operatorComment) {
                    if(mCommentDetailDialog == null) {
                        return;
                    }
                    int operatorFirstCommentPosition = mCommentDetailDialog.getTagInt();
                    LogHelper.i(TAG, "showWholeCommentDialog onReplyClick");
                    // The reply button has no second-level position, so -1 is passed.
                    showInputMsgDialog(operatorFirstCommentPosition, -1, operatorComment, true);
                }

                @Override
                public void onUserNickClick(int userId) {
                    jumpToUserPersonal(userId);
                }
            });
        }
        mCommentDetailDialog.setData(commentId);
        mCommentDetailDialog.setTagInt(position);
        LogHelper.i(TAG, "mCommentDetailDialog : " + mCommentDetailDialog.isAdded());
        if(!mCommentDetailDialog.isAdded()) {
            mCommentDetailDialog.show(getChildFragmentManager(), YSJDCommentDetailDialog.class.getSimpleName());
            // mCommentModel is cleared only when the dialog is newly shown, so the passed-in
            // comment opens the dialog once.
            mCommentModel = null;
        }
    }

    /**
     * Asks for confirmation. Confirm starts the delete request, and cancel closes whichever option
     * dialog it came from, chosen by isFromMineCommentOptionDialog.
     */
    private void showDeleteCommentConfirmDialog(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail, boolean isFromMineCommentOptionDialog) {
        AlertManager.show(getChildFragmentManager(), "删除评论？", "取消", "确认", true, new AlertManager.AlertListener() {
            @Override
            public void onPositive() {
                deleteComment(firstCommentPosition, secondCommentPosition, operatorComment, isFromCommentDetail, isFromMineCommentOptionDialog);
            }

            @Override
            public void onNegative() {
                if(isFromMineCommentOptionDialog) {
                    if(mMineCommentOptionDialog != null) {
                        mMineCommentOptionDialog.dismissAllowingStateLoss();
                    }
                } else {
                    if(mOtherCommentOptionDialog != null) {
                        mOtherCommentOptionDialog.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    /**
     * Sends the delete request. On a valid response it closes the option dialog and updates either
     * the detail dialog or the list. On failure it only closes the option dialog, and local data
     * stays unchanged.
     */
    private void deleteComment(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment, boolean isFromCommentDetail, boolean isFromMineCommentOptionDialog) {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("commentId", String.valueOf(operatorComment.commentId));
        BizRequest.getInstance().deleteComment(params, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> response) {
                // Stops if the stored first-level position is no longer inside the list, so a list
                // that shrank while the request was running is not indexed out of range.
                if(mCommentList == null || mCommentList.isEmpty() || mCommentList.size() - 1 < firstCommentPosition) {
                    return;
                }
                if(ObjectHelper.isIllegal(response) || response.isIllegal()) {
                    return;
                }
                if(isFromMineCommentOptionDialog) {
                    if (mMineCommentOptionDialog != null) {
                        mMineCommentOptionDialog.dismissAllowingStateLoss();
                    }
                } else {
                    if (mOtherCommentOptionDialog != null) {
                        mOtherCommentOptionDialog.dismissAllowingStateLoss();
                    }
                }
                if(isFromCommentDetail) {
                    notifyCommentDetailDialogDelete(firstCommentPosition, secondCommentPosition, operatorComment);
                } else {
                    updateUserDelete(firstCommentPosition, operatorComment);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if(isFromMineCommentOptionDialog) {
                    if (mMineCommentOptionDialog != null) {
                        mMineCommentOptionDialog.dismissAllowingStateLoss();
                    }
                } else {
                    if (mOtherCommentOptionDialog != null) {
                        mOtherCommentOptionDialog.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when there is no clipboard or the text is empty; the clip gets a null label and
     * the success toast appears only after setting it.
     */
    private void copyTextToClipBoard(String text) {
        if(cmb == null) {
            return;
        }
        if(!TextUtils.isEmpty(text)) {
            ClipData mClipData = ClipData.newPlainText(null, text);
            cmb.setPrimaryClip(mClipData);
            ToastManager.show(BizApplication.getInstance(), "复制成功");
        }
    }

    /**
     * 删除评论后更新本地列表
     */
    private void updateUserDelete(int firstCommentPosition, CommentModel operatorComment) {
        // Applies a confirmed delete from the main list. If the target is the root at that
        // position, the root and all its replies are removed from the count: replyCount 4 reports
        // 5. Otherwise the target is treated as one of its replies, removed from childCommentList
        // and counted as 1.
        if(mCommentList == null || mCommentList.isEmpty() || (mCommentList.size() - 1) < firstCommentPosition) {
            return;
        }
        int changeCount = 0;
        if(mCommentList.get(firstCommentPosition) == null) {
            return;
        }
        if(mCommentList.get(firstCommentPosition).commentId == operatorComment.commentId) {
            changeCount = changeCount + mCommentList.get(firstCommentPosition).replyCount + 1;
            mCommentList.remove(firstCommentPosition);
            if(mCommentIdList != null && !mCommentIdList.isEmpty()) {
                mCommentIdList.remove((Integer) operatorComment.commentId);
            }
            if(mCommentList.isEmpty()) {
                showError();
            } else {
                // After a removal, the rows that follow move up by one. The range update makes
                // them rebind with their new positions: removing position 3 from a list now
                // holding 10 refreshes positions 3 through 9.
                mCommentAdapter.notifyItemRemoved(firstCommentPosition);
                mCommentAdapter.notifyItemRangeChanged(firstCommentPosition, mCommentList.size() - firstCommentPosition);
            }
        } else {
            mCommentList.get(firstCommentPosition).childCommentList.remove(operatorComment);
            mCommentList.get(firstCommentPosition).replyCount--;
            mCommentAdapter.notifyItemChanged(firstCommentPosition);
            changeCount = changeCount + 1;
        }
        if(mCommentFragmentListener != null) {
            mCommentFragmentListener.onCommentChange(true, changeCount);
        }
    }

    /**
     * For a root-comment like made in the detail dialog, it clears the pending flag on the list's
     * copy at the dialog's stored position, flips its like state only if the request succeeded,
     * and redraws that row. The dialog is told the outcome in every case.
     */
    private void notifyCommentDetailDialogLike(int secondCommentPosition, boolean isFirstComment, CommentModel commentModel, boolean isLikeSuccess) {
        if (mCommentDetailDialog != null) {
            if(isFirstComment && mCommentList != null && !mCommentList.isEmpty() && mCommentAdapter != null) {
                int operatorFirstCommentPosition = mCommentDetailDialog.getTagInt();
                if(operatorFirstCommentPosition >= 0 && operatorFirstCommentPosition <= mCommentList.size() - 1) {
                    CommentModel localCommentModel = mCommentList.get(operatorFirstCommentPosition);
                    localCommentModel.isPostingLikeStatus = false;
                    if(isLikeSuccess) {
                        updateLikeStatus(localCommentModel);
                    }
                    mCommentList.set(operatorFirstCommentPosition, localCommentModel);
                    mCommentAdapter.notifyItemChanged(operatorFirstCommentPosition);
                }
            }
            mCommentDetailDialog.notifyLikeStatus(secondCommentPosition, isFirstComment, commentModel, isLikeSuccess);
        }
    }

    /**
     * Mirrors the reply branch of updateUserReply for a reply sent from the detail dialog, then
     * tells the dialog where to add it; nothing changes while the dialog is null.
     */
    private void notifyCommentDetailDialogReply(int firstCommentPosition, int secondCommentPosition, CommentModel commentReply) {
        if (mCommentDetailDialog != null) {
            if (mCommentList.get(firstCommentPosition).childCommentList != null) {
                mCommentList.get(firstCommentPosition).childCommentList.add(0, commentReply);
            } else {
                List<CommentModel> childCommentList = new ArrayList<>();
                childCommentList.add(commentReply);
                mCommentList.get(firstCommentPosition).childCommentList = childCommentList;
            }
            mCommentList.get(firstCommentPosition).replyCount++;
            mCommentAdapter.notifyItemChanged(firstCommentPosition);
            mCommentDetailDialog.notifyReplyStatus(secondCommentPosition, commentReply);
        }
    }

    /**
     * Applies a confirmed delete made in the detail dialog. A root match removes the row and
     * reports replyCount + 1. Otherwise the reply is found by commentId (the last match wins), and
     * replyCount is lowered and 1 is reported even if no match was found. The dialog and the host
     * are then notified.
     */
    private void notifyCommentDetailDialogDelete(int firstCommentPosition, int secondCommentPosition, CommentModel operatorComment) {
        if(mCommentList == null || mCommentList.isEmpty() || mCommentList.size() - 1 < firstCommentPosition) {
            return;
        }
        if(mCommentList.get(firstCommentPosition) == null) {
            return;
        }
        // A position of -1 means no root row is known, so nothing is removed or reported.
        if (mCommentDetailDialog != null && firstCommentPosition != -1) {
            int changeCount = 0;
            if(mCommentList.get(firstCommentPosition).commentId == operatorComment.commentId) {
                changeCount = changeCount + mCommentList.get(firstCommentPosition).replyCount + 1;
                mCommentList.remove(firstCommentPosition);
                if(mCommentIdList != null && !mCommentIdList.isEmpty()) {
                    mCommentIdList.remove((Integer) operatorComment.commentId);
                }
                if(mCommentList.isEmpty()) {
                    showError();
                } else {
                    mCommentAdapter.notifyItemRemoved(firstCommentPosition);
                    mCommentAdapter.notifyItemRangeChanged(firstCommentPosition, mCommentList.size() - firstCommentPosition);
                }
            } else if(mCommentList.get(firstCommentPosition).childCommentList != null && !mCommentList.get(firstCommentPosition).childCommentList.isEmpty()) {
                int index = -1;
                for (int i = 0; i < mCommentList.get(firstCommentPosition).childCommentList.size(); i++) {
                    if (mCommentList.get(firstCommentPosition).childCommentList.get(i).commentId == operatorComment.commentId) {
                        index = i;
                    }
                }
                if (index != -1) {
                    mCommentList.get(firstCommentPosition).childCommentList.remove(index);
                }
                mCommentList.get(firstCommentPosition).replyCount--;
                mCommentAdapter.notifyItemChanged(firstCommentPosition);
                changeCount = changeCount + 1;
            }
            mCommentDetailDialog.notifyDeleteStatus(secondCommentPosition, operatorComment);
            if(mCommentFragmentListener != null) {
                mCommentFragmentListener.onCommentChange(true, changeCount);
            }
        }
    }

    /**
     * Sizes the empty view to the full screen width, and to the screen height minus two thirds of
     * that width and twice 48dp. On a 1080 by 2340 screen where 48dp is 144 px, that gives 2340 -
     * 720 - 288 = 1332 px.
     */
    private void resizeEmptyView() {
        if(getActivity() == null || rlEmpty == null || tvEmpty == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = rlEmpty.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth(getActivity());
        layoutParams.height  = ScreenUtils.getScreenHeight(getActivity()) - Math.round(2 * layoutParams.width / 3.0f) - (2 * DisplayUtils.dp2px(getActivity(), 48));
        rlEmpty.setLayoutParams(layoutParams);
    }

    /**
     * A user id of zero or less is treated as a deregistered account and shows a toast instead of
     * opening the profile.
     */
    private void jumpToUserPersonal(int userId) {
        if(getContext() == null) {
            return;
        }
        if (userId <= 0) {
            ToastManager.show(getContext(), "用户已注销");
            return;
        }
        UserPersonalPageActivity.start(getContext(), userId);
    }

    /**
     * Public hook for the host; it scrolls only while the list view is visible and the activity is
     * alive.
     */
    public void scrollToTop() {
        if(rvComment == null || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }
        if(rvComment.getVisibility() == View.VISIBLE) {
            rvComment.smoothScrollToPosition(0);
        }
    }

    /**
     * Layout that must contain every view id looked up in initView.
     */
    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_comment;
    }
}
