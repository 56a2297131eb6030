/*
 * Runs the About screen: it shows the app version, opens the privacy and terms pages in the in-app
 * web view, sends the user to an app-store details page for rating, and hides a debug-tools entry
 * behind a rapid-tap gesture. Each tap on the debug area goes to dealFastClick, which keeps the
 * recent tap times in mHits. Seven taps within two seconds show the floating debug ball right away
 * on debug builds. In other builds they open a passphrase dialog, but only when RobustParser
 * reports debug tools as open. openApplicationMarket tries a plain market intent first and can
 * fall back to launchAppDetail.
 */
package com.rennorel.android.biz.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DeviceManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class AboutActivity extends BaseActivity {

    /**
     * Number of taps the gesture needs, and the length of the tap history kept in mHits.
     */
    static final int COUNTS = 7;
    /**
     * Window in milliseconds within which all COUNTS taps must fall.
     */
    static final long DURATION = 2 * 1000;
    /**
     * Recent tap uptimes, oldest at index 0; slots still at zero fail the window test unless
     * uptime itself is under DURATION.
     */
    long[] mHits = new long[COUNTS];
    private static final String TAG = "AboutActivity";

    @Override
    public int getRootLayout() {
        return R.layout.activity_about;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("关于");
        View rlGrade = findViewById(R.id.rl_grade);
        TextView tvAboutVersion = findViewById(R.id.tv_about_version);
        View rlPrivacyProtocol = findViewById(R.id.rl_privacy_protocol);
        View rlUserTerms = findViewById(R.id.rl_user_terms);

        // Each tap counts toward the multi-tap gesture; a single tap has no visible effect.
        findViewById(R.id.ll_debug_tools).setOnClickListener(view -> {
            VdsAgent.lambdaOnClick(view);
            dealFastClick();
        });
        rlGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                openApplicationMarket();
            }
        });
        rlPrivacyProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                BizWebViewActivity.start(AboutActivity.this, "http://www.appvendor.example/document/privacyPolicy.html", "隐私政策", true);
            }
        });
        rlUserTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                BizWebViewActivity.start(AboutActivity.this, "http://www.appvendor.example/document/termOfUse.html", "用户协议", true);
            }
        });

        // The version text is read through the application instance rather than this activity.
        tvAboutVersion.setText(AppManager.getVersionName(BizApplication.getInstance()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the floating ball again each time this screen resumes while debug tools are
        // already enabled.
        if (DebugToolsManager.isOpenDebug(this)) {
            DebugToolsManager.showFloatBallView(this);
        }
    }

    /**
     * Shifts the history left one slot and stores the newest uptime at the end, then fires if the
     * oldest kept tap is no more than DURATION before now. Example: taps at uptimes 1000, 1200, …,
     * 2200 leave mHits[0]=1000 on the seventh tap, and 1000 >= 2200-2000, so it fires; an eighth
     * tap at 5000 compares 1200 against 3000 and does not fire.
     */
    private void dealFastClick() {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= SystemClock.uptimeMillis() - DURATION) {
            // Clearing the history means the next trigger needs seven new taps, so further taps do
            // not fire it again one by one.
            mHits = new long[COUNTS];
            // Debug builds skip the passphrase step entirely.
            if (AppManager.isDebug()) {
                DebugToolsManager.showFloatBallView(this);
            } else {
                AliLogManager.loge(TAG,"RobustParser.getInstance().getDebugToolsIsOpen() == " + RobustParser.getInstance().getDebugToolsIsOpen());
                // In other builds nothing happens unless RobustParser reports debug tools as open;
                // that flag is also logged just above.
                if (RobustParser.getInstance().getDebugToolsIsOpen()) {
                    showInputDebugPasswordDialog();
                }
            }
        }
    }

    /**
     * 输入调试功能验证口令弹框
     */
    private void showInputDebugPasswordDialog() {
        AliLogManager.loge(TAG,"showInputDebugPasswordDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入密码");
        // Declared final so the button and show listeners can read its text and give it focus.
        final EditText edit = new EditText(this);
        builder.setView(edit);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                // The typed text must match exactly, with no trimming or case folding; a match
                // shows the floating debug ball, anything else shows a wrong-password toast.
                if("P@ssw0rd".equals(edit.getText().toString())) {
                    DebugToolsManager.showFloatBallView(AboutActivity.this);
                } else {
                    ToastManager.show(AboutActivity.this, "密码错误！");
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
            }
        });
        // The back key can dismiss the dialog, but a touch outside it cannot, because of the
        // setCanceledOnTouchOutside(false) call below.
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Focus and the soft keyboard are requested only once the dialog is showing, when the
        // EditText is attached to a window.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            /**
             * 弹框显示时让输入框获取焦点并弹出软键盘
             */
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onShow(DialogInterface dialog) {
                edit.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edit, 0);
            };
        });
        dialog.show();
        VdsAgent.showDialog((Dialog) dialog);
    }

    // 应用内评分
    private void openApplicationMarket() {
        // On devices where DeviceManager.isHuawei() is false, the market intent is started and the
        // method returns. Otherwise, or if building or starting the intent throws, control falls
        // through to launchAppDetail.
        try {
            String str = "market://details?id=" + getApplication().getPackageName();
            Intent localIntent = new Intent("android.intent.action.VIEW");
            localIntent.setData(Uri.parse(str));
            if (!DeviceManager.isHuawei()) {
                startActivity(localIntent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure toast appears before the fallback attempt below, even if that attempt
            // then succeeds.
            ToastManager.show(this, "打开应用商店失败");
        }

        // When isHuawei() is true, one fixed store package is targeted; otherwise an empty package
        // leaves the choice of store to the system.
        if(DeviceManager.isHuawei()){
            launchAppDetail(getApplication().getPackageName(), "com.huawei.appmarket");
        }else {
            launchAppDetail(getApplication().getPackageName(), "");
        }
    }

    /**
     * 启动到应用商店app详情界面
     *
     * @param appPkg
     *            目标App的包名
     * @param marketPkg
     *            应用商店包名 ,如果为""则由系统弹出应用商店列表供用户选择,否则调转到目标市场的应用详情界面，某些应用商店可能会失败
     */
    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            // A null or empty package name returns without launching anything.
            if (TextUtils.isEmpty(appPkg))
                return;

            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With no store package the intent stays implicit, so any app that handles market URIs
            // may open it.
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);

            // The NEW_TASK flag starts the store in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // Any failure is only printed; the user gets no message from this path.
            e.printStackTrace();
        }
    }
}
