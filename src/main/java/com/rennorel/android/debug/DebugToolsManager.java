/*
 * Static accessors over one private SharedPreferences file named "debug". Each key constant has a
 * getter whose default is "" for strings and false for booleans. The open-debug flag is the
 * exception and defaults to whether the installed package is debuggable. The class also shows the
 * floating debug entry, first sending the user to the overlay permission screen on API 23+ when
 * that permission is missing; tapping the entry opens DebugToolsActivityV2. clear removes every
 * key in the file.
 */
package com.rennorel.android.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

/**
 * debug tools 配置
 */
public class DebugToolsManager {

    /**
     * Every key below is stored in this one file, so clear resets all of them together.
     */
    public static final String SP_NAME = "debug";
    //紧急域名
    public static final String SP_KEY_HOST = "host";
    //评估课程id
    public static final String SP_KEY_COURSE_ID = "course_id";
    //评估课程上位机角度
    public static final String SP_KEY_UPPER_ANGLE = "upper_angle";
    //评估课程地面机角度
    public static final String SP_KEY_FLOOR_ANGLE = "floor_angle";
    //动作勾选情况
    public static final String SP_KEY_DANCE_WLQK = "dance_wlqk";
    //鲁棒域名
    public static final String SP_KEY_ROBUST_HOST = "robust_host";
    //用户token
    public static final String SP_KEY_TOKEN = "token";
    //是否打开骨骼图
    public static final String SP_KEY_IS_OPEN_SKELETON_VIEW = "is_open_skeleton_view";
    //课程解锁，包括所有伴学和自律课程
    public static final String SP_KEY_IS_COURSE_UNLOCK = "is_course_unlock";
    /**
     * Key for the BS course id field on the debug screen.
     */
    public static final String SP_KEY_BS_COURSE_ID = "bs_course_id";
    //舞蹈课程解锁
    public static final String SP_KEY_DANCE_COURSE_UNLOCK = "dance_course_unlock";
    //是否开启测试页面
    public static final String SP_KEY_IS_DANCE_WEB_TEST = "is_dance_test_web";
    //是否开启debug
    public static final String SP_KEY_IS_OPEN_DEBUG = "is_open_debug";
    /**
     * Key for the just-dance course id field on the debug screen.
     */
    public static final String SP_KEY_JUSTDANCE_COURSE_ID = "bs_justdance_course_id";
    //防闪退
    public static final String SP_KEY_CRASH_RECOVER = "crash_recover";
    //同屏web配网页面
    public static final String SP_KEY_DANCE_WEB = "dance_web";

    /**
     * getSharedPreferences returns the same instance for the same name within a process, so these
     * getters all see one shared in-memory copy.
     */
    public static SharedPreferences getSPF(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor. Nothing is stored until the caller calls apply or commit.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getSPF(context).edit();
    }

    /**
     * 获取紧急域名
     */
    public static String getDebugHost(Context context) {
        return getSPF(context).getString(SP_KEY_HOST, "");
    }

    public static String getDebugToken(Context context) {
        return getSPF(context).getString(SP_KEY_TOKEN, "");
    }

    public static String getDebugRobustHost(Context context) {
        return getSPF(context).getString(SP_KEY_ROBUST_HOST, "");
    }

    public static boolean isOpenSkeletonView(Context context) {
        return getSPF(context).getBoolean(SP_KEY_IS_OPEN_SKELETON_VIEW, false);
    }

    public static boolean isCourseUnlock(Context context) {
        return getSPF(context).getBoolean(SP_KEY_IS_COURSE_UNLOCK, false);
    }

    public static boolean isDanceWebTest(Context context) {
        return getSPF(context).getBoolean(SP_KEY_IS_DANCE_WEB_TEST, false);
    }

    public static boolean isDanceUnlock(Context context) {
        return getSPF(context).getBoolean(SP_KEY_DANCE_COURSE_UNLOCK, false);
    }

    public static boolean isCrashRecover(Context context) {
        return getSPF(context).getBoolean(SP_KEY_CRASH_RECOVER, false);
    }

    public static boolean isOpenDebug(Context context) {
        // With no stored value, a debuggable build reads true and any other build reads false.
        // Once a value is written, that value wins.
        return getSPF(context).getBoolean(SP_KEY_IS_OPEN_DEBUG, isDebugVersion(context));
    }

    public static String getJustDanceCourseId(Context context) {
        return getSPF(context).getString(SP_KEY_JUSTDANCE_COURSE_ID, "");
    }

    public static String getCourseId(Context context) {
        return getSPF(context).getString(SP_KEY_COURSE_ID, "");
    }

    public static String getBSCourseId(Context context) {
        return getSPF(context).getString(SP_KEY_BS_COURSE_ID, "");
    }

    public static String getUpperAngle(Context context) {
        return getSPF(context).getString(SP_KEY_UPPER_ANGLE, "");
    }

    public static String getFloorAngle(Context context) {
        return getSPF(context).getString(SP_KEY_FLOOR_ANGLE, "");
    }

    public static String getDanceWLQK(Context context) {
        return getSPF(context).getString(SP_KEY_DANCE_WLQK, "");
    }

    public static String getDanceWeb(Context context) {
        return getSPF(context).getString(SP_KEY_DANCE_WEB, "");
    }

    /**
     * 判断是否debug版安装包
     */
    public static boolean isDebugVersion(Context context) {
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            // FLAG_DEBUGGABLE is set when the installed package is built as debuggable.
            return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 显示全局debug入口
     */
    public static void showFloatBallView(Context context) {
        // This returns early when the ball is already showing, so repeat calls neither create a
        // second view nor rewrite the flag.
        if (context == null || FloatBallView.getInstance(context).isShowing()) {
            return;
        }

        // The flag is written as true before the permission check, so it is stored even when the
        // user is sent to the permission screen instead.
        getEditor(context).putBoolean(DebugToolsManager.SP_KEY_IS_OPEN_DEBUG, true).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            // Drawing a floating view over other apps needs overlay permission from API 23 on.
            // Without it, the user is sent to the settings page.
            if (Settings.canDrawOverlays(context)) {
                //有悬浮窗权限，创建悬浮窗
                FloatBallView.getInstance(context).createFloatView();
                FloatBallView.getInstance(context).onFloatViewClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context != null) {
                            Intent intent = new Intent(context, DebugToolsActivityV2.class);
                            context.startActivity(intent);
                        }
                    }
                });
                FloatBallView.getInstance(context).showFloatView();
            } else {
                requestFloatPermission(context);
            }
        } else {
            //SDK在23以下，不用管
            FloatBallView.getInstance(context).createFloatView();
            FloatBallView.getInstance(context).onFloatViewClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        Intent intent = new Intent(context, DebugToolsActivityV2.class);
                        context.startActivity(intent);
                    }
                }
            });
            FloatBallView.getInstance(context).showFloatView();
        }
    }

    @SuppressLint("ShowToast")
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            // The check runs again here because this public method can be called directly, not
            // only from showFloatBallView.
            if (context != null && !Settings.canDrawOverlays(context)) {   //若没有权限，提示获取.
                try {
                    Toast.makeText(context, "需要取得权限以使用debug悬浮窗", Toast.LENGTH_SHORT);
                    // The package: URI opens the overlay settings page for this app. Any
                    // exception, such as no activity handling the intent, is caught and only
                    // logged.
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * After clearing, every getter returns its default. isOpenDebug then falls back to whether the
     * build is debuggable.
     */
    public static void clear(Context context) {
        try {
            SharedPreferences.Editor editor = getSPF(context).edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
