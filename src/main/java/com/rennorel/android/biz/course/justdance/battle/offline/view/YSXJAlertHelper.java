/*
 * Static helpers that each show one alert through AlertManager, using the given activity's support
 * fragment manager. They cover QR scan failure, missing Wi-Fi, a full or locked room, other
 * connection errors, a lost TV link, quitting the room or the dance, and the auto-prepare
 * explanation. All of them except showQuitRoom pass the caller's listener straight through.
 * showQuitRoom builds its own listener.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.view;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.core.AlertManager;

public class YSXJAlertHelper {
    public static void showQRUrlError(AppCompatActivity activity, AlertManager.AlertListener listener) {
        AlertManager.show(activity.getSupportFragmentManager(), "扫描二维码失败，请重试", "我知道了", listener);
    }

    public static void showUnconnectNetError(AppCompatActivity activity,AlertManager.AlertListener listener) {
        // The message says the phone must be on the same Wi-Fi as the TV to enter the TV dance
        // room.
        AlertManager.show(activity.getSupportFragmentManager(),"未连接Wi-Fi","需要将手机与电视连接同一Wi-Fi才能进入电视舞蹈房间，请连接Wi-Fi后重试","我知道了",false,true,listener);
    }

    public static void showRoomFull(AppCompatActivity activity, AlertManager.AlertListener listener) {
        // The message says the room supports at most 4 users.
        AlertManager.show(activity.getSupportFragmentManager(),"房间人数已满","加入失败，房间人数已满。房间最多支持4名用户","我知道了",false,true,listener);
    }

    public static void showOtherError(AppCompatActivity activity, AlertManager.AlertListener listener) {
        AlertManager.show(activity.getSupportFragmentManager(),"连接失败","1.请确保手机与电视连接同一Wi-Fi \n2.电视舞蹈房间最多支持4名用户","我知道了",false,true,listener);
    }

    /**
     * Takes no listener, so the caller is never told which button was chosen. Only onNegative
     * acts, by calling enterGuidePage on the course service.
     */
    public static void showQuitRoom(AppCompatActivity activity) {
        AlertManager.show(activity.getSupportFragmentManager(),"确定要退出电视舞蹈房间\n不再继续跳舞吗？", "退出", "留在房间", false, new AlertManager.AlertListener() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {
                YSXJCourseService.getInstance().enterGuidePage();
            }
        });
    }

    public static void showDisconnectTV(AppCompatActivity activity, AlertManager.AlertListener listener) {
        AlertManager.show(activity.getSupportFragmentManager(),"已断开与电视的连接","请检查网络状况。并在斗舞开始前，重新扫描TV二维码进行连接","我知道了",false,true,listener);
    }

    public static void showRoomLock(AppCompatActivity activity, AlertManager.AlertListener listener) {
        // Shown when the dance has already started. It asks the user to rescan the TV's room QR
        // code before the next dance begins.
        AlertManager.show(activity.getSupportFragmentManager(),"加入房间失败","舞蹈已经开始，不能加入房间。请在舞蹈开始前，重新扫描电视进房二维码进行连接。","我知道了",false,true,listener);
    }

    public static void showAbortPlay(AppCompatActivity activity, AlertManager.AlertListener listener) {
        AlertManager.show(activity.getSupportFragmentManager(),"是否现在退出舞蹈","退出","继续",false,listener);
    }

    public static void showAutoPrepareDesc(AppCompatActivity activity, AlertManager.AlertListener listener) {
        // The text says that choosing auto-prepare readies the user automatically 5 seconds after
        // a dance ends.
        AlertManager.show(activity.getSupportFragmentManager(),"自动准备说明","选择‘以后自动准备‘，将在结束舞蹈的5秒后帮你自动准备，不用再手动点击准备和摆放手机了，跳舞流程更顺畅","我知道了",false,true,listener);
    }
}
