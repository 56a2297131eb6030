/*
 * Shows one comment and its replies in a dialog anchored to the bottom of the screen, with more
 * replies loaded as the list scrolls. fetchData requests a page of replies for the comment id set
 * by setData. showContent fills the header from the returned comment and appends its new replies
 * to the list the adapter draws. Taps are passed to a CommentDetailListener, and the host reports
 * results back through the notify methods, which update the local lists and views. Paging state is
 * cleared on dismiss and on detach, so the next showing starts again from page 1.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDCommentDetailReplyListAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.model.CommentRespModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.me.adapter.LoadMoreRVOnScrollListener;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YSJDCommentDetailDialog extends AnimDialogFragment {
    private static final String TAG = "YSJDCommentDetailDialog";
    /**
     * Replies in display order. This list is given to the adapter when it is built, so every
     * change here is followed by a notify call on mAdapter.
     */
    private List<CommentModel> mChildCommentList;
    private YSJDCommentDetailReplyListAdapter mAdapter;
    private CommentDetailListener mCommentDetailListener;
    /**
     * Only load-more requests increase this. Dismiss and detach set it back to 1, and showContent
     * sets the title only while it is 1.
     */
    private int pageNumber = 1;
    private RoundedImageView rivAvatar;//userheader
    private ImageView ivLike;
    private ImageView ivClose;
    private TextView tvTitle;//回复数
    private TextView tvUserNick;//user nick
    private TextView tvTime;//time
    private TextView tvLikeCount;//likeCount
    private LinearLayout llLike;
    private CommentInputView vInput;
    private TextView tvContent;//content
    private RecyclerView rvAllReply;
    /**
     * Opaque value the caller stores with setTagInt and reads with getTagInt. It is set to -1 on
     * dismiss and detach.
     */
    private int mTagInt;
    private Drawable vipDrawable;
    private int vipDrawablePadding;

    protected int getDialogAnimationRes() {
        return R.style.animate_dialog;
    }

    protected int getRootLayout() {
        return R.layout.layout_comment_detail_dialog;
    }

    @Override
    protected void initView(View view) {
        AliLogManager.loge("YSJDCommentDetailReplyListAdapter", "initView");
        // Both lists are created again each time the view is built, so the id set used to drop
        // duplicates starts empty.
        mChildCommentList = new ArrayList<>();
        mCommentIdList = new ArrayList<>();
        rivAvatar = view.findViewById(R.id.riv_comment_avatar);
        ivLike = view.findViewById(R.id.iv_comment_like);
        ivClose = view.findViewById(R.id.iv_comment_detail_close);
        tvTitle = view.findViewById(R.id.tv_comment_detail_title);
        tvUserNick = view.findViewById(R.id.tv_comment_user_nick);
        tvTime = view.findViewById(R.id.tv_comment_time);
        tvLikeCount = view.findViewById(R.id.tv_comment_like_count);
        llLike = view.findViewById(R.id.ll_comment_like);
        vInput = view.findViewById(R.id.v_comment_detail_input);
        View vDivider = view.findViewById(R.id.ll_comment_divider);
        vDivider.setVisibility(View.GONE);
        tvContent = view.findViewById(R.id.tv_comment_content);
        // Tapping the header comment passes position -1 and isMain true. A long press passes the
        // same values with isLongClick true.
        tvContent.setOnClickListener(v -> {
            if (!ObjectHelper.isIllegal(mCommentModel) && mCommentDetailListener != null) {
                mCommentDetailListener.onCommentClick(-1, mCommentModel, true, false);
            }
        });
        tvContent.setOnLongClickListener(v -> {
            if (!ObjectHelper.isIllegal(mCommentModel) && mCommentDetailListener != null) {
                mCommentDetailListener.onCommentClick(-1, mCommentModel, true, true);
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return true;
        });
        rvAllReply = view.findViewById(R.id.rv_comment_detail_all_reply);
        // Taps that come too quickly on the same view id are dropped. The reply action waits until
        // a first page has set mCommentModel.
        vInput.setInputClickListener(() -> {
            if (DisplayUtils.isFastDoubleClickNew(vInput.getId())) {
                return;
            }
            if (mCommentModel == null) {
                return;
            }
            if (mCommentDetailListener != null) {
                mCommentDetailListener.onReplyClick(mCommentModel);
            }
        });
        ivClose.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });

        mAdapter = new YSJDCommentDetailReplyListAdapter(getContext(), mChildCommentList);
        mAdapter.setYSJDCommentDetailAdapterListener(new YSJDCommentDetailReplyListAdapter.YSJDCommentDetailAdapterListener() {
            @Override
            public void onItemClick(int position, CommentModel child, boolean isLongClick) {
                // The position is checked against the list size, and the tap is forwarded only
                // when that reply has a user. The adapter's child object is what gets forwarded.
                if (mChildCommentList != null && mChildCommentList.size() > position) {
                    CommentModel commentModel = mChildCommentList.get(position);
                    if (commentModel.user != null) {
                        if (mCommentDetailListener != null) {
                            mCommentDetailListener.onCommentClick(position, child, false, isLongClick);
                        }
                    }
                }
            }

            @Override
            public void onLikeClick(int position, CommentModel commentModel) {
                if (mCommentDetailListener != null) {
                    mCommentDetailListener.onLikeClick(position, commentModel, false);
                }
            }

            @Override
            public void onUserNameClick(int position, CommentModel child, boolean isMain) {
                // With isMain set, the user comes from the reply's parent comment, otherwise from
                // the reply itself. A missing user shows a toast and nothing is forwarded. Nothing
                // happens either while the activity is gone or finishing.
                if (!ObjectHelper.isIllegal(child) && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    int userId;
                    if (isMain) {
                        if (ObjectHelper.isIllegal(child.parentComment) || ObjectHelper.isIllegal(child.parentComment.user)) {
                            ToastManager.show(BizApplication.getInstance(), "用户已注销");
                            return;
                        } else {
                            userId = child.parentComment.user.userId;
                        }
                    } else {
                        if (ObjectHelper.isIllegal(child.user)) {
                            ToastManager.show(BizApplication.getInstance(), "用户已注销");
                            return;
                        } else {
                            userId = child.user.userId;
                        }
                    }
                    if (mCommentDetailListener != null) {
                        AliLogManager.loge(TAG, "onUserNameClick()");
                        mCommentDetailListener.onUserNickClick(userId);
                    }

                } else {
                    AliLogManager.loge(TAG, "commentModel == null");
                }
            }
        });
        rvAllReply.setLayoutManager(new LinearLayoutManager(getContext()));
        // The scroll listener calls onLoadMore, which runs fetchData(true). fetchData's own guards
        // drop calls made while a request is running or after the last page.
        rvAllReply.addOnScrollListener(loadMoreRVOnScrollListener);
        rvAllReply.setAdapter(mAdapter);
        // Handles drag-to-dismiss on the dialog root using raw screen Y, so a positive offsetY
        // means the finger moved down. For example, pressing at 400 and moving to 750 gives an
        // offsetY of 350.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float motionY = event.getRawY();
                // Masking removes the pointer index bits, so the cases match for multi-touch
                // events too.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getRawY();
                        offsetY = 0;
                        break;
                    // There is no break, so each move falls through into the close check below.
                    case MotionEvent.ACTION_MOVE:
                        offsetY = motionY - lastY;
                        float translationY = offsetY;
                        // 拖动中同样检查是否达到关闭距离
                    case MotionEvent.ACTION_UP:
                        // Closes only on a downward drag of at least a third of the view height;
                        // for a 900 px tall view the finger must travel 300 px or more. offsetY
                        // is reset by ACTION_DOWN and updated by ACTION_MOVE, so each gesture
                        // starts from zero.
                        if (offsetY > 0 && offsetY >= (v.getHeight() / 3.0F)) {
                            // 可关闭  向下滑动距离达到了自身高度的三分之一
                            dismissAllowingStateLoss();
                        }
                        break;

                    default:
                        break;
                }
                // Consuming every event keeps the MOVE and UP events of the same gesture coming to
                // this listener.
                return true;
            }
        });
        // The badge and its padding are created once here and reused each time showContent binds a
        // nickname.
        vipDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.icon_ysjd_vip_small_logo, null);
        vipDrawablePadding = DisplayUtils.dp2px(getActivity(), 4);
        // The first page is requested as soon as the view exists, using the id stored by setData,
        // so setData has to be called before the dialog is shown.
        fetchData(false);

    }

    /**
     * Only stores the id. Loading starts from initView.
     */
    public void setData(int commentId) {
        mCommentId = commentId;
    }

    public void setTagInt(int tagInt) {
        mTagInt = tagInt;
    }

    public int getTagInt() {
        return mTagInt;
    }

    /**
     * A page that comes back with exactly this many replies is taken to mean more may follow.
     */
    private static final int PAGE_SIZE = 25;
    private float offsetY = 0;
    private float lastY = 0;
    /**
     * Set while a request is in flight. Both callbacks clear it.
     */
    private boolean mIsRequesting = false;
    private boolean haveMoreData = true;

    /**
     * Created with the instance, so it already exists when initView attaches it.
     */
    LoadMoreRVOnScrollListener loadMoreRVOnScrollListener = new LoadMoreRVOnScrollListener() {
        @Override
        public void onLoadMore() {
            fetchData(true);
        }
    };

    /**
     * Builds the request from pageNumber plus the id of the last reply shown. For example, after a
     * first page of 25 replies whose last id is 812, a load-more sends pageNumber 2 with
     * lastCommentId 812. A non-positive last id is left out.
     */
    private void fetchData(boolean isLoadMore) {
        LogHelper.i(TAG, " fetchData isLoadMore : " + isLoadMore + " haveMoreData : " + haveMoreData + " mIsRequesting : " + mIsRequesting);
        if (!haveMoreData) {
            return;
        }
        if (mIsRequesting) {
            return;
        }
        mIsRequesting = true;
        // The page number is raised before the request is sent. The first load keeps page 1.
        if (isLoadMore) {
            pageNumber++;
        }

        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        if (mChildCommentList != null && !mChildCommentList.isEmpty()) {
            int lastCommentId = mChildCommentList.get(mChildCommentList.size() - 1).commentId;
            if (lastCommentId > 0) {
                params.put("lastCommentId", String.valueOf(lastCommentId));
            }
        }
        params.put("commentId", String.valueOf(mCommentId));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        params.put("pageNumber", String.valueOf(pageNumber));
        BizRequest.getInstance().getCommentChildren(params, new RequestListener<BaseModel<CommentRespModel>>() {

            @Override
            public void onResponse(BaseModel<CommentRespModel> model) {
                mIsRequesting = false;
                // The response holds the parent comment, and its childCommentList holds this page
                // of replies.
                showContent(model.data.comment);
            }

            @Override
            public void onFailure(Throwable e) {
                mIsRequesting = false;
            }
        });
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n"})
    private void showContent(CommentModel commentModel) {
        if (ObjectHelper.isIllegal(commentModel)) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        mCommentModel = commentModel;

        // When the comment has no user, the avatar, nickname, hint and profile taps keep their
        // earlier state.
        if (mCommentModel.user != null) {
            ImageManager.loadPlaceHolder(getContext(), mCommentModel.user.avatarUrl, rivAvatar, R.drawable.default_avater_male);
            tvUserNick.setText(mCommentModel.user.userName);
            // The badge goes at the end of the nickname only for users with dancePrivilege.
            // Otherwise the compound drawables are cleared, so a badge from an earlier binding
            // does not stay.
            if (mCommentModel.user.dancePrivilege && vipDrawable != null) {
                tvUserNick.setCompoundDrawablesWithIntrinsicBounds(null, null, vipDrawable, null);
                tvUserNick.setCompoundDrawablePadding(vipDrawablePadding);
            } else {
                tvUserNick.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            vInput.setInputHint("回复 " + mCommentModel.user.userName);
            rivAvatar.setOnClickListener(v -> {
                if (mCommentDetailListener != null) {
                    mCommentDetailListener.onUserNickClick(mCommentModel.user.userId);
                }
            });
            tvUserNick.setOnClickListener(v -> {
                if (mCommentDetailListener != null) {
                    mCommentDetailListener.onUserNickClick(mCommentModel.user.userId);
                }
            });
        }
        // Later changes to the count are made by notifyReplyStatus and notifyDeleteStatus, not by
        // reloading.
        if (pageNumber == 1) {
            tvTitle.setText("回复 (" + mCommentModel.replyCount + ")");
        }
        vInput.setAvatar(LoginController.getAvatar());
        // With a count of zero only the like icon is shown.
        tvLikeCount.setVisibility(mCommentModel.likeCount > 0 ? View.VISIBLE : View.GONE);
        tvLikeCount.setText(String.valueOf(mCommentModel.likeCount));
        ivLike.setImageResource(mCommentModel.userLike ? R.drawable.ysjd_comment_like_click : R.drawable.ysjd_comment_like_unclick);
        // A header like passes position -1 and isMain true. The count changes only when the host
        // calls notifyLikeStatus.
        llLike.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(llLike.getId())) {
                return;
            }

            if (mCommentDetailListener != null) {
                mCommentDetailListener.onLikeClick(-1, mCommentModel, true);
            }

        });


        tvTime.setText(mCommentModel.createTimeStr);
        tvContent.setText(mCommentModel.commentContent);
        // Appends only unseen replies and decides whether another page exists.
        duplicateRemove(mCommentModel.childCommentList);
        mAdapter.notifyDataSetChanged();

    }

    private int mCommentId;
    private List<Integer> mCommentIdList;
    private String mCommentMsg;
    private String mSendFailMsg;
    private CommentModel mCommentModel;


    public static YSJDCommentDetailDialog newInstance() {
        return new YSJDCommentDetailDialog();
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        LogHelper.i(TAG, " dismissAllowingStateLoss");
        haveMoreData = true;
        mIsRequesting = false;
        mCommentId = 0;
        pageNumber = 1;
        mCommentModel = null;
        if (mChildCommentList != null) {
            mChildCommentList.clear();
        }
        if (mCommentIdList != null) {
            mCommentIdList.clear();
        }
        mTagInt = -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogHelper.i(TAG, " onDetach");
        haveMoreData = true;
        mIsRequesting = false;
        mCommentId = 0;
        pageNumber = 1;
        mCommentModel = null;
        if (mChildCommentList != null) {
            mChildCommentList.clear();
        }
        if (mCommentIdList != null) {
            mCommentIdList.clear();
        }
        mTagInt = -1;
    }

    /**
     * Appends only replies whose id has not been seen before and records their ids. haveMoreData
     * stays true only if the page added something and its raw size was PAGE_SIZE. For example, 25
     * replies with 3 already shown appends 22 and keeps paging, 10 new replies stops paging, and
     * 25 duplicates also stops paging.
     */
    private void duplicateRemove(List<CommentModel> childCommentList) {
        if (mCommentIdList != null) {
            List<CommentModel> temp = new ArrayList<>();
            for (CommentModel commentModel : childCommentList) {
                if (!mCommentIdList.contains(commentModel.commentId)) {
                    temp.add(commentModel);
                    mCommentIdList.add(commentModel.commentId);
                }
            }
            if (!temp.isEmpty()) {
                // The full page size from the server is compared here, not the filtered count, so
                // a page that was partly duplicates can still lead to another request.
                haveMoreData = childCommentList.size() == PAGE_SIZE;
                mChildCommentList.addAll(temp);
            } else {
                haveMoreData = false;
            }
        } else {
            // The else branch builds the id set from the whole page and appends every reply
            // without filtering.
            mCommentIdList = new ArrayList<>();
            if (!childCommentList.isEmpty()) {
                haveMoreData = childCommentList.size() == PAGE_SIZE;
            } else {
                haveMoreData = false;
            }
            for (CommentModel commentModel : childCommentList) {
                mCommentIdList.add(commentModel.commentId);
            }
            mChildCommentList.addAll(childCommentList);
        }
    }

    @Override
    public int getGravity() {
        // The dialog is anchored to the bottom of the window.
        return Gravity.BOTTOM;
    }

    /**
     * Callbacks to the host. position -1 with isMain true means the header comment, and any other
     * position is an index in the reply list.
     */
    public interface CommentDetailListener {
        void onCommentClick(int position, CommentModel commentModel, boolean isMain, boolean isLongClick);

        void onLikeClick(int position, CommentModel commentModel, boolean isMain);

        void onReplyClick(CommentModel commentModel);

        void onUserNickClick(int child);
    }

    public void setCommentDetailListener(CommentDetailListener commentDetailListener) {
        mCommentDetailListener = commentDetailListener;
    }

    /**
     * 更新子评论点赞状态
     */
    private void updateChildLikeStatus(int position, CommentModel commentModel, boolean isSend) {
        commentModel.isPostingLikeStatus = false;
        if (mAdapter == null) {
            return;
        }
        if (mChildCommentList == null) {
            return;
        }
        if (isSend) {
            if (commentModel.userLike) {
                commentModel.userLike = false;
                commentModel.likeCount--;
            } else {
                commentModel.userLike = true;
                commentModel.likeCount++;
            }
        }
        mChildCommentList.set(position, commentModel);
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Applies a like result reported by the host. It is ignored until a first page has loaded and
     * while there is no activity. For the header, a comment liked with count 4 becomes unliked
     * with count 3, and the count is hidden once it reaches 0.
     */
    public void notifyLikeStatus(int position, boolean isMain, CommentModel commentModel, boolean isSend) {
        if (getActivity() == null) {
            return;
        }
        if (mCommentModel == null) {
            return;
        }
        if (mChildCommentList == null) {
            return;
        }
        if (mAdapter == null) {
            return;
        }

        if (isMain) {
            mCommentModel.isPostingLikeStatus = false;
            if (isSend) {
                if (mCommentModel.userLike) {
                    mCommentModel.userLike = false;
                    mCommentModel.likeCount--;
                } else {
                    mCommentModel.userLike = true;
                    mCommentModel.likeCount++;
                }
                tvLikeCount.setVisibility(mCommentModel.likeCount > 0 ? View.VISIBLE : View.GONE);
                tvLikeCount.setText(String.valueOf(mCommentModel.likeCount));
                ivLike.setImageResource(mCommentModel.userLike ? R.drawable.ysjd_comment_like_click : R.drawable.ysjd_comment_like_unclick);
            }
        } else {
            updateChildLikeStatus(position, commentModel, isSend);
        }
    }

    /**
     * Puts a newly posted reply at the top and records its id, so the same reply on a later page
     * is skipped by duplicateRemove. It also raises the title count, for example from 12 to 13.
     * The position argument is not read.
     */
    public void notifyReplyStatus(int position, CommentModel commentModel) {
        if (getActivity() == null) {
            return;
        }
        if (mCommentModel == null) {
            return;
        }
        if (mChildCommentList == null) {
            return;
        }
        if (mAdapter == null) {
            return;
        }

        mChildCommentList.add(0, commentModel);
        if (mCommentIdList != null) {
            mCommentIdList.add(commentModel.commentId);
        }
        mCommentModel.replyCount++;
        if (tvTitle != null) {
            tvTitle.setText("回复 (" + mCommentModel.replyCount + ")");
        }
        LogHelper.i(TAG, "notifyReplyStatus : " + commentModel.commentContent);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * If the deleted id is the header comment, the dialog closes. Otherwise the reply is removed
     * only when the entry at the given position has the same id, so a stale position does nothing.
     */
    public void notifyDeleteStatus(int position, CommentModel commentModel) {
        if (getActivity() == null) {
            return;
        }
        if (mCommentModel == null) {
            return;
        }
        if (mChildCommentList == null) {
            return;
        }
        if (mAdapter == null) {
            return;
        }
        if (mCommentModel.commentId == commentModel.commentId) {//评论删除
            dismissAllowingStateLoss();
        } else {//回复删除

            if (!mChildCommentList.isEmpty() && mChildCommentList.size() - 1 >= position) {
                if (mChildCommentList.get(position).commentId == commentModel.commentId) {
                    mChildCommentList.remove(position);
                    if (mCommentIdList != null) {
                        // Integer.valueOf makes this remove the id as an element rather than the
                        // element at that index.
                        mCommentIdList.remove(Integer.valueOf(commentModel.commentId));
                    }
                    mCommentModel.replyCount--;
                    if (tvTitle != null) {
                        tvTitle.setText("回复 (" + mCommentModel.replyCount + ")");
                    }
                    mAdapter.notifyItemRemoved(position);
                    // Redraws the rows after the removed one so their positions update. For
                    // example, removing index 3 from 10 replies leaves 9, and 6 rows are redrawn
                    // starting at index 3.
                    mAdapter.notifyItemRangeChanged(position, mChildCommentList.size() - position);
                }
            }

        }
    }
}
