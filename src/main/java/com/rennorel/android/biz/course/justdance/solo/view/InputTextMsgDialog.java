/*
 * A dialog fragment for writing a comment of up to 140 characters and posting it to one of two
 * endpoints, chosen by page type. Before showing it, the caller configures it through setters: the
 * hint, the page type, the CommentModel, and the course or menu id. initView reads the hint and
 * any earlier failed text. The dialog closes when the soft keyboard goes from shown to hidden,
 * when back is pressed, after a successful send, or when the request fails. Each close resets the
 * configuration to -1 or null sentinels, so the caller must set it again before every show.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.Map;
import java.util.Random;

public class InputTextMsgDialog extends AnimDialogFragment {

    private static final String TAG = InputTextMsgDialog.class.getSimpleName();

    public static final int PAGE_TYPE_DANCE = 1;//尬舞拆解-视频详情页 页面类型
    public static final int PAGE_TYPE_DANCE_MENU = 2;//尬舞菜单和消息页面页面类型

    /**
     * The limit counts the characters of the CharSequence in onTextChanged. Longer input is cut
     * back to this length.
     */
    private static final int MAX_NUMBER = 140;

    /**
     * This holds the keyboard height difference from the previous layout pass. A close is
     * triggered only when this value was positive and the current difference is zero or less.
     */
    private int mLastDiff = 0;

    private int mPageType = -1;//-1 尬舞视频、菜单等评论主体不明确，不能进行评论发送
    private String mCommentHint;//输入框提示文案
    private String mCommentMsg;//评论失败，重新弹出输入弹窗输入的文案
    private boolean mIsRequesting = false;//是否正在发送评论网络请求
    /**
     * When this model is non-null, sendComment takes the course or menu id from it instead of from
     * mCourseOrDanceMenuId.
     */
    private CommentModel mCommentModel;//所属评论 二级评论时，不为null
    private int mCourseOrDanceMenuId;//尬舞视频id或者菜单id
    private int mSendPosition;//评论列表的位置
    private boolean mTagBoolean;//是否评论列表调用
    private int mTagInt;//预留字段

    private TextView tvSend;
    private RelativeLayout rlComment;
    private EditText etContent;

    private InputMethodManager imm;
    private OnTextSendListener mOnTextSendListener;
    private OnLeaveMessageListener mOnLeaveMessageListener;

    /**
     * initView picks an entry with nextInt(3), which yields indices 0 to 2 and so covers exactly
     * these three entries.
     */
    private final String[] hintTexts = {"说点什么吧，也许有人和你感同身受", "评论一句，也许就热门了呢", "随舞而起，有感而发"};

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public InputTextMsgDialog() {
    }

    public void setHint(String hint) {
        this.mCommentHint = hint;
    }

    public void setPageType(int pageType) {
        mPageType = pageType;
    }

    public void setPosition(int position) {
        mSendPosition = position;
    }

    public int getPosition() {
        return mSendPosition;
    }

    /**
     * A non-null model turns the send into a reply when its commentId is greater than 0. It also
     * supplies the courseId or danceMenuId that gets posted.
     */
    public void setCommentModel(CommentModel commentId) {
        this.mCommentModel = commentId;
    }

    public CommentModel getCommentModel() {
        return this.mCommentModel;
    }

    public void setTagBoolean(boolean tagBoolean) {
        this.mTagBoolean = tagBoolean;
    }

    public boolean getTagBoolean() {
        return this.mTagBoolean;
    }

    public void setTagInt(int tagInt) {
        this.mTagInt = tagInt;
    }

    public int getTagInt() {
        return this.mTagInt;
    }

    /**
     * This id is used only while mCommentModel is null. It must be greater than 0, or sendComment
     * returns without sending anything.
     */
    public void setCourseOrDanceMenuId(int id) {
        this.mCourseOrDanceMenuId = id;
    }

    @Override
    protected int getRootLayout() {
        return R.layout.layout_ysjd_comment_input_dialog;
    }


    @Override
    public void initView(View v) {
        rlComment = ((RelativeLayout) v.findViewById(R.id.rl_comment_input));
        tvSend = ((TextView) v.findViewById(R.id.tv_comment_input_send));
        etContent = ((EditText) v.findViewById(R.id.et_comment_input_content));
        // The field takes focus here so the soft keyboard shown later types into it.
        etContent.setFocusable(true);
        etContent.setFocusableInTouchMode(true);
        etContent.requestFocus();
        //如果mCommentHint为空，随机使用提示文案
        if (!TextUtils.isEmpty(mCommentHint)) {
            etContent.setHint(mCommentHint);
        } else {
            etContent.setHint(hintTexts[new Random().nextInt(3)]);
        }
        //防止评论失败，唤起软键盘仍然有评论失败的内容
        etContent.setText(mCommentMsg);

        // The watcher is added after the restored text is set, so its length and button checks run
        // only on later edits.
        etContent.addTextChangedListener(textWatcher);

        // This runs 500 ms later. If the fragment has been detached by then, getContext() is null
        // and the keyboard is not requested.
        UIHandler.postDelayed(500, new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) return;
                imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The method returns early when DisplayUtils reports a fast repeated tap on this
                // button's id.
                if (DisplayUtils.isFastDoubleClickNew(tvSend.getId())) return;
                String msg = etContent.getText().toString().trim();
                AliLogManager.loge(TAG, "msg" + msg);
                // Text that is empty after trimming sends nothing. Otherwise
                // OnLeaveMessageListener gets the text right away, before the request has any
                // result.
                if (!TextUtils.isEmpty(msg)) {
                    sendComment(msg);
                    if (mOnLeaveMessageListener != null) {
                        mOnLeaveMessageListener.onTextSend(msg);
                    }
                }
            }
        });

        // Example: a root height of 2000 with a visible bottom of 1200 gives a difference of 800,
        // which means the keyboard is shown. When the bottom later returns to 2000, the difference
        // is 0 while mLastDiff is 800, so the dialog closes.
        rlComment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //判断窗口可见区域大小
                Rect r = new Rect();
                getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                //高度差值大于0表示软键盘显示中；软键盘由显示变为隐藏时关闭弹窗
                int heightDiff = getDialog().getWindow().getDecorView().getRootView().getHeight() - r.bottom;
                if (heightDiff <= 0 && mLastDiff > 0) {
                    dismissAllowingStateLoss();
                }
                mLastDiff = heightDiff;
            }
        });

        // The dialog closes only on the first back event (repeat count 0). The method returns
        // false, so the key event is not consumed.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dismissAllowingStateLoss();
                }
                return false;
            }
        });
    }

    /**
     * This is kept in a field so that the same instance can be removed from etContent when the
     * dialog closes.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogHelper.i("");
            if (s.length() > MAX_NUMBER) {
                // Example: pasting text that makes the field 150 characters long keeps the first
                // 140 and moves the cursor to the end. The setText call triggers this watcher
                // again, but at exactly 140 characters the branch is skipped.
                etContent.setText(s.toString().substring(0, MAX_NUMBER));
                etContent.setSelection(MAX_NUMBER);
                ToastManager.show(getContext(), "最多输入" + MAX_NUMBER + "个字哦");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text leaves the send button gray and not clickable.
            if (etContent.getText().toString().trim().length() > 0) {
                tvSend.setTextColor(Color.BLACK);
                tvSend.setClickable(true);
            } else {
                tvSend.setTextColor(getContext().getResources().getColor(R.color.sup_color_gray9));
                tvSend.setClickable(false);
            }
        }
    };

    /**
     * This text is put back into the field on the next initView. The close paths do not clear it,
     * so it keeps reappearing until it is replaced.
     */
    public void setSendFailCommentMsg(String commentMsg) {
        mCommentMsg = commentMsg;
    }

    public void setOnTextSendListener(OnTextSendListener onTextSendListener) {
        mOnTextSendListener = onTextSendListener;
    }

    public void setOnLeaveMessageListener(OnLeaveMessageListener onLeaveMessageListener) {
        this.mOnLeaveMessageListener = onLeaveMessageListener;
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        mLastDiff = 0;
        if (mOnTextSendListener != null) {
            mOnTextSendListener.dismiss(etContent.getText().toString().trim());
        }
        mTagBoolean = false;
        mSendPosition = -1;
        mTagInt = -1;
        mCourseOrDanceMenuId = -1;
        mCommentModel = null;
        mPageType = -1;
        if (etContent != null) {
            etContent.setText("");
            etContent.removeTextChangedListener(textWatcher);
        }
        mCommentHint = "";
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLastDiff = 0;
        if (mOnTextSendListener != null) {
            mOnTextSendListener.dismiss(etContent.getText().toString().trim());
        }
        mTagBoolean = false;
        mSendPosition = -1;
        mTagInt = -1;
        mCourseOrDanceMenuId = -1;
        mCommentModel = null;
        mPageType = -1;
        if (etContent != null) {
            etContent.setText("");
            etContent.removeTextChangedListener(textWatcher);
        }
        mCommentHint = "";
    }

    /**
     * mIsRequesting blocks a second send while one is in flight. Both callbacks of requestListener
     * clear it. A send also needs either a CommentModel or a positive id.
     */
    private void sendComment(String commentMsg) {
        AliLogManager.loge(TAG, "mCommentModel == null : " + (mCommentModel == null) + " mCourseOrDanceMenuId : " + mCourseOrDanceMenuId);
        //没有评论主体，不能发送评论
        if (mIsRequesting || (mCommentModel == null && mCourseOrDanceMenuId <= 0)) {
            return;
        }
        mIsRequesting = true;
        Map<String, String> param = BizCommonFieldMap.buildCommonFieldMap();
        param.put("commentContent", commentMsg);
        if (mCommentModel != null && mCommentModel.commentId > 0) {
            //二级评论 评论参数添加：parentCommentId：一级评论id
            param.put("parentCommentId", String.valueOf(mCommentModel.commentId));
        }

        // Example: PAGE_TYPE_DANCE with no model and an id of 42 posts courseId "42" through
        // danceSendComment. PAGE_TYPE_DANCE_MENU posts danceMenuId through danceMenuSendComment
        // instead.
        if (mPageType == PAGE_TYPE_DANCE) {
            param.put("courseId", String.valueOf(mCommentModel == null ? mCourseOrDanceMenuId : mCommentModel.courseId));
            BizRequest.getInstance().danceSendComment(param, requestListener);
        } else if (mPageType == PAGE_TYPE_DANCE_MENU) {
            param.put("danceMenuId", String.valueOf(mCommentModel == null ? mCourseOrDanceMenuId : mCommentModel.danceMenuId));
            BizRequest.getInstance().danceMenuSendComment(param, requestListener);
        }
    }

    /**
     * The callbacks run with the dialog's state as it was when the request was started.
     */
    RequestListener<BaseModel<CommentModel>> requestListener = new RequestListener<BaseModel<CommentModel>>() {

        @Override
        public void onResponse(BaseModel<CommentModel> model) {
            mIsRequesting = false;
            // A response that ObjectHelper flags as illegal shows a generic error toast and leaves
            // the dialog open.
            if (ObjectHelper.isIllegal(model)) {
                //网络数据结构异常了
                ToastManager.show(BizApplication.getInstance(), "发送评论失败，请重试！");
                return;
            }
            String hint = model.getHint();
            //InputTextMsgDialog消失，并且成功发送评论
            if (!model.isIllegal() && !ObjectHelper.isIllegal(model.data)) {
                if (mOnTextSendListener != null) {
                    mOnTextSendListener.onTextSend("", model.data);
                }
                dismissAllowingStateLoss();
            } else {
                //提示评论发送失败
                ToastManager.show(BizApplication.getInstance(), hint);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // On a network failure the dialog closes. The dismiss callback still receives the
            // typed text before the field is cleared.
            mIsRequesting = false;
            //提示系统错误
            ToastManager.show(BizApplication.getInstance(), "发送评论失败，请重试！");
            dismissAllowingStateLoss();
        }
    };

    /**
     * 评论内容发送成功后，通知外部评论内容
     */
    public interface OnTextSendListener {
        /**
         * The shown success path passes an empty string as executeResult.
         */
        void onTextSend(@NonNull String executeResult, CommentModel model);

        /**
         * inputtext is the trimmed content of the field at the moment the dialog closes.
         */
        void dismiss(String inputtext);
    }

    /**
     * 留言完成后的监听
     */
    public interface OnLeaveMessageListener {
        void onTextSend(String msg);
    }
}
