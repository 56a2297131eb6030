/*
 * Vertical block with up to two child comments under a parent comment, plus a "N replies" row when
 * the total is larger. addComments clears the old rows and creates one TextView per comment. Each
 * TextView's text is a SpannableString with click regions for the author, the replied-to user and
 * the content. Every region reports through ChildCommentItemClickListener with the position stored
 * by setPosition, so setPosition must be called for each list item. Removed children are handed to
 * a weak object pool.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ObjectHelper;

import java.util.List;

public class ChildCommentView extends LinearLayout implements ViewGroup.OnHierarchyChangeListener {

    /**
     * Maximum number of comment rows; any further comments are summed up by the more row.
     */
    private static final int CHILD_COMMENT_LIMIT = 2;
    private Context mContext;
    private LayoutParams mLayoutParams;
    /**
     * Filled by onChildViewRemoved with each child view that is removed.
     */
    private SimpleWeakObjectPool<View> COMMENT_TEXT_POOL;
    /**
     * Position of the parent item, passed to every listener callback.
     */
    private int mParentPosition;
    private List<CommentModel> commentModelList;
    private ChildCommentItemClickListener onCommentItemClickListener;
    /**
     * 4dp in pixels, used as the top and bottom margin of each row.
     */
    private int mTopBottomMargin;
    private int mCommentCount;

    public ChildCommentView(Context context) {
        this(context, null);
    }

    public ChildCommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChildCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        mTopBottomMargin = DisplayUtils.dp2px(context, 4);
        COMMENT_TEXT_POOL = new SimpleWeakObjectPool<>();

        setOrientation(VERTICAL);

    }

    public void setPosition(int position) {
        mParentPosition = position;
    }


    /**
     * A null or empty list returns at once and leaves the current rows and fields untouched.
     * Example: 5 comments with commentCount 12 show the first two comments and a "12条回复" row at
     * index 2. One comment with commentCount 1 shows a single row and no more row.
     */
    public void addComments(@Nullable List<CommentModel> commentList,int commentCount) {
        if (commentList == null || commentList.isEmpty()) {
            return;
        }


        this.commentModelList = commentList;
        this.mCommentCount = commentCount;

        int childSize = getChildCount();

        if (childSize > 0) {
            // removeViewsInLayout drops the rows without asking for a layout each time, and the
            // single requestLayout at the end covers the whole rebuild.
            removeViewsInLayout(0, childSize);
        }

        int maxSize = Math.min(CHILD_COMMENT_LIMIT, commentList.size());
        for (int i = 0; i < maxSize; i++) {
            View childView = null;
            boolean isAddView = i < childSize;
            if (isAddView) {
                childView = getChildAt(i);
            }
            CommentModel commentModel = commentList.get(i);
            if (childView == null) {
                View item = COMMENT_TEXT_POOL.get();
                if (item == null) {
                    addViewInLayout(makeCommentItemView(commentModel), i, generateMarginLayoutParams(), true);
                } else {
                    addCommentItemView(commentModel, i);
                }
            } else {
                bindViewData(childView, commentModel);
            }
        }

        // commentCount is passed separately from the list, so the more row depends on it and not
        // on commentList.size().
        if(commentCount>maxSize){
            View viewMore = makeMoreView(commentCount);
            addViewInLayout(viewMore, maxSize,generateMarginLayoutParams(),true);
        }
        requestLayout();
    }

    private View makeCommentItemView(CommentModel commentModel) {
        return makeContentView(commentModel);
    }

    private void addCommentItemView(CommentModel commentModel, int position){
        View commentItemView = makeCommentItemView(commentModel);
        addViewInLayout(commentItemView, position,generateMarginLayoutParams(),true);
    }


    private TextView makeContentView(@NonNull CommentModel commentModel) {
        TextView commentView = new TextView(mContext);
        commentView.setIncludeFontPadding(false);

        bindViewData(commentView, commentModel);
        return commentView;
    }

    /**
     * Builds the blue "N replies" row with an icon drawn to the right of the text. A tap calls
     * onMoreClick with the parent position, unless it is a fast repeat. Example: 12 gives "12条回复".
     */
    private View makeMoreView(int commentCount){
        final TextView tvMore = new TextView(mContext);
        tvMore.setIncludeFontPadding(false);
        tvMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(tvMore.getId())) {
                    return;
                }
                if (onCommentItemClickListener != null) {
                    onCommentItemClickListener.onMoreClick(mParentPosition);
                }
            }
        });
        String moreCommentText = String.format("%d条回复",commentCount);
        Drawable drawable = getResources().getDrawable(R.drawable.icon_comment_reply_more);
        tvMore.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,null);
        tvMore.setCompoundDrawablePadding(8);
        tvMore.setTextColor(Color.parseColor("#2C92F9"));
        tvMore.setText(moreCommentText);
        return tvMore;
    }

    /**
     * Leaves the view untouched if the comment, its user, the user name, the content or
     * parentComment is missing, so a new TextView stays empty in that case. parentComment is
     * required here even for top-level comments.
     */
    private void bindViewData(View view, CommentModel commentModel) {
        if(ObjectHelper.isIllegal(commentModel) ||
          ObjectHelper.isIllegal(commentModel.user) ||
          TextUtils.isEmpty(commentModel.user.userName) ||
          TextUtils.isEmpty(commentModel.commentContent) ||
          ObjectHelper.isIllegal(commentModel.parentComment)){
          return;
        }
        if(view instanceof TextView){
            TextView commentView = (TextView) view;
            TextMovementMethods commentViewMovementMethod = new TextMovementMethods();

            // Equal root and parent ids mean the comment answers the root directly, so only the
            // author and the content are shown. Otherwise the reply form also names the user being
            // answered.
            if(commentModel.rootCommentId == commentModel.parentCommentId){
                // 评论级别的内容
                SpannableString spannableString = makeCommentSpan(commentModel);
                if (spannableString != null) {
                    commentView.setText(spannableString);
                }
            }else {
                // 回复级别的内容
                SpannableString spannableString = makeReplyCommentSpan(commentModel);
                if(spannableString != null){
                    commentView.setText(spannableString);
                }
            }

            commentView.setMovementMethod(commentViewMovementMethod);
        }
    }

    /**
     * Every row shares this one LayoutParams instance, created on first use. The 4dp margins are
     * applied once commentModelList is set, which addComments does before adding any row.
     */
    private LayoutParams generateMarginLayoutParams() {
        if (mLayoutParams == null) {
            mLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        if (commentModelList != null) {
            mLayoutParams.topMargin = mTopBottomMargin;
            mLayoutParams.bottomMargin = mTopBottomMargin;
        }
        return mLayoutParams;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {

    }

    /**
     * Every removed child goes into the pool.
     */
    @Override
    public void onChildViewRemoved(View parent, View child) {
        COMMENT_TEXT_POOL.put(child);
    }


    /**
     * Builds "author 回复 target：content" with three click regions. Example: "Ann", "Bo", "hi" give
     * "Ann 回复 Bo：hi", 12 chars long. [0,3) reports the author with isAt false. [7,10) covers "Bo："
     * and reports with isAt true. [10,12) is the content. Returns null when the comment, user,
     * parent comment, user name or content is missing.
     */
    public SpannableString makeReplyCommentSpan(@NonNull final CommentModel commentModel){
      if(ObjectHelper.isIllegal(commentModel) ||
        ObjectHelper.isIllegal(commentModel.user) ||
        ObjectHelper.isIllegal(commentModel.parentComment) ||
        TextUtils.isEmpty(commentModel.user.userName) ||
        TextUtils.isEmpty(commentModel.commentContent)) {
        return null;
      }
      String startText = commentModel.user.userName;
      String replyToText = " 回复 ";
      // Fallback text when the parent comment has no user or an empty user name.
      String parentUserName = "用户已注销";
      if(commentModel.parentComment.user != null && !TextUtils.isEmpty(commentModel.parentComment.user.userName)){
        parentUserName = commentModel.parentComment.user.userName;
      }
      String colonDotText = "：";
      String commentContent = commentModel.commentContent;
      String replyCommentText = String.format("%s%s%s%s%s",startText,replyToText,parentUserName,colonDotText,commentContent);
      SpannableString spannableString = new SpannableString(replyCommentText);

      TextClickSpan startClickableSpan = new TextClickSpan() {
        @Override
        public void onClick(@NonNull final View view) {
          // A fast repeat tap on the same view id is ignored.
          if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
            return;
          }
          if(onCommentItemClickListener != null){
            onCommentItemClickListener.onUserNameClick(mParentPosition,commentModel,false);
          }
        }

        @Override
        public void onLongClick(View view) {

        }
      };
      int startLen = startText.length();
      // 起点文字
      spannableString.setSpan(startClickableSpan, 0, startLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      // The target region starts after the author and " 回复 " (4 chars), and it takes in the colon,
      // so tapping the colon also opens the replied-to user.
      int replyStartIndex = startLen + replyToText.length();
      int replyEndIndex = replyStartIndex;
      replyEndIndex += parentUserName.length();
      replyEndIndex += colonDotText.length();
      TextClickSpan replyEndClickableSpan = new TextClickSpan() {
        @Override
        public void onClick(@NonNull final View view) {
          if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
            return;
          }
          if(onCommentItemClickListener != null){
            onCommentItemClickListener.onUserNameClick(mParentPosition,commentModel,true);
          }
        }

        @Override
        public void onLongClick(View view) {

        }
      };
      // 被回复的用户名
      spannableString.setSpan(replyEndClickableSpan, replyStartIndex, replyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      int commentContentEndIndex = replyCommentText.length();
      // Only the content region reacts to a long press, reporting isLongClick true; a normal tap
      // reports false.
      TextClickSpan commentClickableSpan = new TextClickSpan("#333333", true) {

        @Override
        public void onClick(@NonNull final View view) {
          if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
            return;
          }
          if(onCommentItemClickListener != null){
            onCommentItemClickListener.onCommentClick(mParentPosition,commentModel,false);
          }
        }

        @Override
        public void onLongClick(View view) {
          if(onCommentItemClickListener != null){
            onCommentItemClickListener.onCommentClick(mParentPosition,commentModel,true);
          }
        }
      };

      // 评论内容
      spannableString.setSpan(commentClickableSpan, replyEndIndex, commentContentEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      return spannableString;
    }

    /**
     * Builds "author：content". Example: "Ann" and "hi" give "Ann：hi". [0,4) covers the name and
     * colon and reports onUserNameClick with isAt false, and [4,6) is the content. Returns null
     * when the comment, user, user name or content is missing.
     */
    public SpannableString makeCommentSpan(@NonNull final CommentModel commentModel){
      if(ObjectHelper.isIllegal(commentModel) ||
        ObjectHelper.isIllegal(commentModel.user) ||
        TextUtils.isEmpty(commentModel.user.userName) ||
        TextUtils.isEmpty(commentModel.commentContent)) {
        return null;
      }
      String username = commentModel.user.userName;
      String colonText = "：";
      String commentContent = commentModel.commentContent;
      String commentText = String.format("%s%s%s",username, colonText, commentContent);
      SpannableString spannableString = new SpannableString(commentText);

      TextClickSpan usernameClickableSpan = new TextClickSpan() {
        @Override
        public void onClick(@NonNull final View view) {
          if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
            return;
          }
          if(onCommentItemClickListener != null){
            onCommentItemClickListener.onUserNameClick(mParentPosition,commentModel,false);
          }
        }

        @Override
        public void onLongClick(View view) {

        }
      };

      // The colon is counted into the name region, so the content region starts right after it.
      int usernameLen = username.length() + colonText.length();

      spannableString.setSpan(usernameClickableSpan, 0, usernameLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      TextClickSpan commentClickableSpan = new TextClickSpan("#333333", true) {


        @Override
        public void onClick(@NonNull final View view) {
          if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
            return;
          }
          if(onCommentItemClickListener != null){
            onCommentItemClickListener.onCommentClick(mParentPosition,commentModel,false);
          }
        }

        @Override
        public void onLongClick(View view) {
          if(onCommentItemClickListener != null){
            onCommentItemClickListener.onCommentClick(mParentPosition,commentModel,true);
          }
        }
      };

      int commentStartIndex = usernameLen;
      int commentEndIndex = commentStartIndex + commentContent.length();
      spannableString.setSpan(commentClickableSpan, commentStartIndex, commentEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      return spannableString;
    }



    /**
     * Callbacks from the rows; each receives the parent position set by setPosition. isAt is true
     * only for the replied-to name in a reply. isLongClick is true only for a long press on the
     * content.
     */
    public interface ChildCommentItemClickListener{
        void onCommentClick(int parentPosition , @NonNull CommentModel commentModel , boolean isLongClick);

        void onUserNameClick(int parentPosition , @NonNull CommentModel commentModel , boolean isAt);

        void onMoreClick(int parentPosition);

    }


    /**
     * Can be set after addComments too, because each span reads this field when it is clicked, not
     * when it is built.
     */
    public void setOnCommentItemClickListener(ChildCommentItemClickListener onCommentItemClickListener) {
        this.onCommentItemClickListener = onCommentItemClickListener;
    }
}
