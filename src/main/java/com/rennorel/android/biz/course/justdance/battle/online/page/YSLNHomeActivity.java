/*
 * Entry screen for online battle rooms, offering create-room, join-by-code and back. Creating a
 * room posts a createRoom request, optionally tied to the course id from the launching intent, and
 * hands a valid room to YSLNCourseService.enterOnlineBattle. Joining opens InputRoomCodeFragment
 * in a full-screen container. Leaving by either the title back button or the hardware back key
 * finishes the activity and releases the service singleton. On resume, any error code stored in
 * the service is cleared and shown.
 */
package com.rennorel.android.biz.course.justdance.battle.online.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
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

import java.util.Map;

/**
 * 连线模式的 pk界面
 */
public class YSLNHomeActivity extends BaseActivity {

    private static final String TAG = YSLNHomeActivity.class.getSimpleName();

    private FrameLayout flRoomCode;
    private ImageView ivTitleBack;

    /**
     * 课程id，大于0时按该课程创建房间
     */
    private int mCourseId;

    private boolean isRequestingCreateRoom = false;

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysln_home;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // Defaults to 0 when the extra is absent, which createRoom treats as no course.
        mCourseId = getIntent().getIntExtra("courseId", 0);

        ImageView ivCreateRoom = findViewById(R.id.iv_create_room);
        ImageView ivJoinRoom = findViewById(R.id.iv_join_room);
        flRoomCode = findViewById(R.id.fl_input_room_code);
        ivTitleBack = findViewById(R.id.iv_title_back);

        // 退出到首页
        ivTitleBack.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(ivTitleBack.getId())) {
                return;
            }
            // finish() only schedules teardown, so the release call that follows still runs in
            // this handler.
            finish();

            YSLNCourseService.getInstance().release();
        });

        // 进入输入房间码的页面
        ivJoinRoom.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(ivJoinRoom.getId())) {
                return;
            }
            // 进入敲码加入房间
            PageManager.addFragment(new InputRoomCodeFragment(), getSupportFragmentManager(), R.id.fl_input_room_code);

            flRoomCode.setVisibility(View.VISIBLE); // 全屏的透明view可见
            VdsAgent.onSetViewVisibility(flRoomCode, View.VISIBLE);
        });

        // 新建房间
        ivCreateRoom.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(ivCreateRoom.getId())) {
                return;
            }
            // 1.请求后台
            //创建房间
            // 2.进入游戏房间等待
            createRoom(mCourseId);
        });

        // Optional hint supplied by the three-argument start method. It is shown once as a toast
        // when the screen is built.
        String hint = getIntent().getStringExtra("err_hint");
        if (!TextUtils.isEmpty(hint)) {
            ToastManager.show(this, hint);
        }
    }

    /**
     * The parameter named type is stored as the courseId extra, so a value above 0 makes created
     * rooms course-bound.
     */
    public static void start(Context context, int type){
        Intent intent = new Intent(context, YSLNHomeActivity.class);
        intent.putExtra("courseId", type);
        context.startActivity(intent);
    }

    /**
     * Same as the two-argument start, plus an err_hint extra that initView shows as a toast.
     */
    public static void start(Context context, int type, String errHint){
        Intent intent = new Intent(context, YSLNHomeActivity.class);
        intent.putExtra("courseId", type);
        intent.putExtra("err_hint", errHint);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service holds a single pending error code. It is reset to an empty string before
        // being shown, so each code is reported only once.
        String errorCode = YSLNCourseService.getInstance().getCurrentErrorCode();
        if (!TextUtils.isEmpty(errorCode)){
            YSLNCourseService.getInstance().setCurrentErrorCode("");
            String hint = "";
            // A1214 is shown as a toast. Every other code goes to an alert, whose text is set only
            // for A1201 and A1211 and stays empty otherwise.
            if ("A1214".equals(errorCode)) {
                hint = "错误的端请求";
                ToastManager.show(this, hint);
            }else {
                if ("A1201".equals(errorCode)) {
                    hint = "由于房间已关闭，您已自动退出";
                }else if ("A1211".equals(errorCode)) {
                    hint = "房主已将您踢出房间";
                }

                AlertManager.show(getSupportFragmentManager(), hint, false, new AlertManager.AlertListener() {
                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                    }
                });
            }
        }
    }

    /**
     * 后退按钮退出页面并释放连线服务
     *
     * @param keyCode keyCode
     * @param event   event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. It finishes the activity and releases the service, the
        // same as the title back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            YSLNCourseService.getInstance().release();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 请求后台创建房间
     *
     * @param courseId int
     */
    private void createRoom(int courseId) {
        // The flag is set before the request so rapid taps during a pending create are ignored.
        // Every response path and the failure path clear it.
        if (isRequestingCreateRoom) {
            return;
        }
        isRequestingCreateRoom = true;

        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // @Note: 通过courseId是否大于0，来判断是自由模式还是按关卡模式创建的房间
        if (courseId > 0) {
            // For example, courseId 12 sends courseId=12, while 0 or a negative value leaves the
            // field out entirely.
            params.put("courseId", String.valueOf(courseId));
        }
        params.put("requestTS", String.valueOf(System.currentTimeMillis()));

        // On success this passes the course id, an empty pin code and 1, where joining by code
        // passes -1, the typed code and 2.
        BizRequest.getInstance().createRoom(params, new RequestListener<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(BaseModel<YSLNRoomCommonResponse> model) {
                if (ObjectHelper.isIllegal(model)) {
                    ToastManager.show(YSLNHomeActivity.this, "创建房间失败，请重试！");
                    isRequestingCreateRoom = false;
                    return;
                }

                if (model.isIllegal()) {
                    isRequestingCreateRoom = false;
                    ToastManager.show(YSLNHomeActivity.this, model.getHint());
                } else if (ObjectHelper.isIllegal(model.data) || ObjectHelper.isIllegal(model.data.room) ||
                        ObjectHelper.isIllegal(model.data.room.userList)){
                    // A response without data, room or user list only clears the flag, with no
                    // toast.
                    isRequestingCreateRoom = false;
                } else {
                    YSLNCourseService.getInstance().enterOnlineBattle(YSLNHomeActivity.this, model.data, courseId, "", 1);
                    isRequestingCreateRoom = false;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure is only logged; the user sees no message.
                isRequestingCreateRoom = false;
                LogHelper.i(TAG, "createRoom onFailure t : " + t.toString());
            }
        });
    }
}
