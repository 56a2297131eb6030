/*
 * Dialog-style fragment where the user types a four-character room code to join an online battle
 * room. The code view reports a complete entry through onSucess, which stores the code and enables
 * the confirm button. Any further input disables the button again. Confirm sends a joinRoom
 * request with the code and a timestamp, guarded by isRequestingJoinRoom. When the response holds
 * a valid room, it is handed to YSLNCourseService.enterOnlineBattle. The fragment removes itself
 * when closed or stopped.
 */
package com.rennorel.android.biz.course.justdance.battle.online.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.view.InputRoomCodeView;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.Map;

/**
 * 通过房间号码加入房间的页面
 */
public class InputRoomCodeFragment extends BaseFragment {

    private static final String TAG = InputRoomCodeFragment.class.getSimpleName();
    private RelativeLayout rlRoot;
    private ImageView ivIntoRoomClose;
    private ImageView ivBlackCover;
    private InputRoomCodeView roomCodeView;
    private TextView tvIntoRoomConfirm;

    /**
     * Holds the last complete code reported by the input view. It is not cleared when the user
     * edits again, so the confirm handler rechecks its length.
     */
    private String roomCode;

    /**
     * Set once onStop runs and never reset. It is checked before entering the battle, so a late
     * response cannot launch the battle from a stopped page.
     */
    private boolean isStop = false;
    /**
     * Blocks a second join request while one is in flight. Every failure path resets it, but the
     * success path does not, so after a successful join further confirms do nothing.
     */
    private boolean isRequestingJoinRoom = false;


    @Override
    public int getRootLayout() {
        return R.layout.fragment_input_room_code;
    }

    @Override
    public void initView(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.initView(root, savedInstanceState);

        rlRoot = root.findViewById(R.id.rl_input_room_code);
        roomCodeView = root.findViewById(R.id.v_input_room_code);
        tvIntoRoomConfirm = root.findViewById(R.id.tv_into_room_confirm);
        ivIntoRoomClose = root.findViewById(R.id.iv_into_room_code_close);
        ivBlackCover = root.findViewById(R.id.iv_input_room_code_cover);

        // Setting a null listener still makes the root clickable, so taps on the overlay are
        // consumed here instead of reaching the views underneath.
        rlRoot.setOnClickListener(null);

        if (getActivity() != null) { //setp 1 遮罩动画
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.input_room_code_cover_alpha);
            ivBlackCover.startAnimation(animation);
        }

        // 102 out of 255 is about 40% opacity. This dimmed look marks the button as unclickable
        // until a full code arrives.
        tvIntoRoomConfirm.getBackground().setAlpha(102);// 0~255透明度控制, 0透明,255不透明
        tvIntoRoomConfirm.setClickable(false);

        // 房间号码
        roomCodeView.setOnInputListener(new InputRoomCodeView.OnInputListener() {
            // Called by the code view when the entry is complete. It keeps the code for the
            // confirm handler and brings the button back to full opacity and clickability.
            @Override
            public void onSucess(String code) {
                roomCode = code;
                tvIntoRoomConfirm.getBackground().setAlpha(255);// 0~255透明度控制, 0透明,255不透明
                tvIntoRoomConfirm.setClickable(true);
            }

            @Override
            public void onInput() {
                tvIntoRoomConfirm.getBackground().setAlpha(102);// 0~255透明度控制, 0透明,255不透明
                tvIntoRoomConfirm.setClickable(false);
            }
        });

        // 弹出软键盘
        roomCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // getContext() is null once the fragment is detached, so the keyboard is only
                // requested while attached.
                if (getContext() != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(roomCodeView, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });

        // 加入房间确认
        tvIntoRoomConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(tvIntoRoomConfirm.getId())) {
                    return;
                }

                // The length rule is repeated here, so a stale or short value is rejected. For
                // example, a 3-character code never reaches joinRoom, and a null code is caught by
                // isEmpty first.
                if (!TextUtils.isEmpty(roomCode) && roomCode.length() == 4) {
                    if (getActivity() != null) {
                        joinRoom(roomCode);
                    }
                }
            }
        });

        //关闭加入房间码的弹窗
        ivIntoRoomClose.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(ivIntoRoomClose.getId())) {
                    return;
                }

                // Removal goes through the activity's fragment manager. Without an activity there
                // is nothing to detach from, so the tap is ignored.
                if (getActivity() != null) {
                    PageManager.removeFragment(InputRoomCodeFragment.this, getActivity().getSupportFragmentManager());
                }
            }
        });

        // setp 2在显示页面的时候,自动弹出输入键盘
        roomCodeView.showSoftInput();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
        if (getActivity() != null) {
            PageManager.removeFragment(InputRoomCodeFragment.this, getActivity().getSupportFragmentManager());
        }
    }

    /**
     * 输入多人房间号码,通知后台加入房间
     *
     * @param roomCode String
     */
    private void joinRoom(String roomCode) {
        // The guard, and setting the flag before the request, turn repeated confirms into no-ops
        // while a response is pending.
        if (isRequestingJoinRoom) {
            return;
        }
        isRequestingJoinRoom = true;

        // The common fields come from BizCommonFieldMap. The pin code and the current time in
        // milliseconds are added on top.
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("roomPinCode", roomCode);
        params.put("requestTS", String.valueOf(System.currentTimeMillis()));

        BizRequest.getInstance().joinRoom(params, new RequestListener<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(BaseModel<YSLNRoomCommonResponse> model) {
                // There are three failure tiers: no model at all, a model flagged illegal that
                // carries a server hint, and a model missing its data, room or user list. Each
                // tier clears the flag so the user can retry.
                if (ObjectHelper.isIllegal(model)) {
                    isRequestingJoinRoom = false;
                    ToastManager.show(BizApplication.getInstance(), "加入房间失败，请重试！");
                    return;
                }

                if (model.isIllegal()) {
                    isRequestingJoinRoom = false;
                    ToastManager.show(BizApplication.getInstance(), model.getHint());
                } else if (ObjectHelper.isIllegal(model.data) || ObjectHelper.isIllegal(model.data.room) ||
                        ObjectHelper.isIllegal(model.data.room.userList)){
                    isRequestingJoinRoom = false;
                    ToastManager.show(BizApplication.getInstance(), "加入房间失败，请重试！");
                } else {
                    // The battle is entered only while this fragment is not stopped and its
                    // activity is alive. The -1 sits where the home page passes a course id, and 2
                    // sits where it passes 1.
                    if (!isStop && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        YSLNCourseService.getInstance().enterOnlineBattle(getActivity(), model.data, -1, roomCode, 2);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // On a network failure the error is logged, the flag is cleared and a generic
                // retry toast is shown.
                LogHelper.i(TAG, "joinRoom onFailure t : " + t.toString());
                isRequestingJoinRoom = false;
                ToastManager.show(BizApplication.getInstance(), "加入房间失败，请重试！");
            }
        });
    }
}
