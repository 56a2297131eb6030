/*
 * Full-screen page that shows a web URL inside a BaseWebViewFragment. The static start overloads
 * put url, type, title, schedule id or a title-bar flag into the Intent. initData reads those
 * extras, adds the fragment to rl_webview, and connects the fragment's error and normal callbacks
 * to showError and showNormal. Those two methods switch between the network-failure panel and the
 * title bar. onResume checks the network again and refreshes the fragment. The back key steps back
 * in web history on guide-detail pages.
 */
package com.rennorel.android.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseWebViewActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.PageManager;

public class BizWebViewActivity extends BaseWebViewActivity {

    private static final String TAG = BizWebViewActivity.class.getSimpleName();

    private BaseWebViewFragment mBaseWebViewFragment;
    private String mUrl;
    public static final String KEY_TITLE = "title";
    private String mTitle = "";

    private static final String KEY_TYPE = "type";
    /**
     * initData overwrites this default with the Intent extra. If the extra is missing, the value
     * becomes null, neither branch there runs, and mUrl stays null.
     */
    private String mH5Type="normal";
    /**
     * Only the ad type sets this field, to -1 when the extra is absent. For the normal type it
     * stays 0.
     */
    private int mScheduleId;
    private static final String KEY_SCHEDULE_ID = "scheduleId";
    private static final String TYPE_NORMAL = "normal";
    private static final String TYPE_AD = "ad";
private static final String KEY_SHOW_TITLE_BAR = "show_title_bar";//展示标题
    private boolean showTitleBar;

    private RelativeLayout rlWeb;
    private RelativeLayout rvBg;
    private RelativeLayout rlNetFail;
    private TextView tvClickRetry;

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        rlWeb = findViewById(R.id.rl_webview);
        rvBg = findViewById(R.id.rv_bg);
        rlNetFail = findViewById(R.id.rl_net_fail);
        tvClickRetry = findViewById(R.id.tv_click_retry);
        tvClickRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button depends on initData having already created the fragment.
                mBaseWebViewFragment.loadUrl();
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        mH5Type = getIntent().getStringExtra(KEY_TYPE);
        // The default is false, so showNormal hides the title bar unless a caller passed true.
        showTitleBar = getIntent().getBooleanExtra(KEY_SHOW_TITLE_BAR,false);
        if (!TextUtils.isEmpty(mH5Type)) {
            if (mH5Type.equals(TYPE_NORMAL)) {
                mUrl = getIntent().getStringExtra("url");
            } else if (mH5Type.equals(TYPE_AD)) {
                mScheduleId = getIntent().getIntExtra(KEY_SCHEDULE_ID, -1);
                mUrl = getIntent().getStringExtra("url");
            }

        }
        mTitle = getIntent().getStringExtra(KEY_TITLE);
        // initData depends on initView having run first, because it reads rlWeb here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlWeb.getLayoutParams();
        // A negative top margin pulls the web container up by 5dp.
        params.setMargins(0, DisplayUtils.dp2px(this, -5f), 0, 0);
        rlWeb.setLayoutParams(params);
        LogHelper.i(TAG, "mTitle:" + mTitle);
        // The title bar is shown here, but the next showNormal call hides it again unless
        // showTitleBar is true.
        titleBarView.setVisibility(View.VISIBLE);
        titleBarView.setCenterText(!TextUtils.isEmpty(mTitle) ? mTitle : "");

        // The fragment gets whatever mUrl and mScheduleId were resolved above, including null or
        // 0.
        mBaseWebViewFragment = new BaseWebViewFragment(mUrl, mScheduleId);
        PageManager.addFragment(mBaseWebViewFragment, getSupportFragmentManager(), R.id.rl_webview);
        mBaseWebViewFragment.setWebViewListenrAdapter(new WebViewListenerAdapter() {
            @Override
            public void showErrorListener() {
                showError();
            }

            @Override
            public void showNormalListener() {
                showNormal();
            }
        });
    }

    /**
     * 启动该页面
     *
     * @param context 上下文
     * @param url     Url地址
     */
    public static void start(@NonNull Context context, String url) {
        Intent intent = new Intent(context, BizWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(KEY_TYPE, TYPE_NORMAL);
        context.startActivity(intent);
    }

    public static void start(@NonNull Context context, String url, String title) {
        Intent intent = new Intent(context, BizWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TYPE, TYPE_NORMAL);
        context.startActivity(intent);
    }

    public static void start(@NonNull Context context, String url, String title,boolean showTitleBar) {
        Intent intent = new Intent(context, BizWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TYPE, TYPE_NORMAL);
        intent.putExtra(KEY_SHOW_TITLE_BAR, showTitleBar);
        context.startActivity(intent);
    }

    /**
     * This overload stores an empty title and the ad type, which makes initData read the schedule
     * id. It sets no title-bar flag, so the flag defaults to false.
     */
    public static void start(@NonNull Context context, String url, String title, int scheduleId) {
        Intent intent = new Intent(context, BizWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(KEY_SCHEDULE_ID, scheduleId);
        intent.putExtra(KEY_TITLE, "");
        intent.putExtra(KEY_TYPE, TYPE_AD);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume checks connectivity again. When online, the page is also refreshed through
        // messageRefresh(null).
        if (!NetworkManager.isNetworkConnected(this)) {
            showError();
        } else {
            showNormal();
            if (null != mBaseWebViewFragment) { // 刷新验证
                mBaseWebViewFragment.messageRefresh(null);
            }
        }
    }

    /**
     * The error state forces the title bar visible, even when showTitleBar is false.
     */
    private void showError() {

        if(rlNetFail.getVisibility() == View.GONE){
            rlNetFail.setVisibility(View.VISIBLE);
        }
        if(titleBarView.getVisibility() == View.GONE){
            titleBarView.setVisibility(View.VISIBLE);
        }

    }

    private void showNormal() {

        if(rlNetFail.getVisibility() == View.VISIBLE){
            rlNetFail.setVisibility(View.GONE);
        }
        if(showTitleBar){
            titleBarView.setVisibility(View.VISIBLE);
        }else {
            titleBarView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //重写onKeyDown，当浏览引导详情页时，按返回键执行网页后退操作。
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {//按下的如果是BACK
            // Back is consumed only when the current URL contains "dance/guideDetail". Any other
            // page gets the default back handling.
            if (mBaseWebViewFragment.getUrl().contains("dance/guideDetail")) {
                mBaseWebViewFragment.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The fragment's onDestroy is called before the activity's own teardown.
        if(null != mBaseWebViewFragment){
            mBaseWebViewFragment.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_biz_webview_fullscreen;
    }
}
