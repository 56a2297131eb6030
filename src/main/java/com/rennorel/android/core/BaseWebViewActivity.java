/*
 * Runs a full-screen BridgeWebView page whose scripts can close the activity by calling the
 * "finishPage" handler. It writes page console messages to the log and drives a progress bar from
 * load progress. initView assigns progressBar, which the progress callback reads. initData assigns
 * bridgeWebView, which loadUrl needs. The back key is ignored, so the page closes it by calling
 * finishPage.
 */
package com.rennorel.android.core;

import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.growingio.android.sdk.autoburry.VdsAgent;

public class BaseWebViewActivity extends BaseActivity {
    private static final String TAG = BaseWebViewActivity.class.getSimpleName();

    public static final String KEY_URL = "url";
    private ProgressBar progressBar;
    public BridgeWebView bridgeWebView;

    @Override
    public int getRootLayout() {
        return R.layout.activity_base_full_screen_web_view;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        progressBar = findViewById(R.id.pb_webview);
    }

    @Override
    public void initData() {
        super.initData();
        bridgeWebView = findViewById(R.id.webview);

        // The DefaultHandler answers bridge messages that name no registered handler.
        bridgeWebView.setDefaultHandler(new DefaultHandler());

        // 注册 h5 网页 js 方法
        bridgeWebView.registerHandler("finishPage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The page's data and callback are ignored: the activity just finishes without
                // replying.
                finish();
            }
        });

        WebChromeClient webChromeClient = new WebChromeClient() {
            //消息debug
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogHelper.i(TAG, consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                // Returning true marks the console message as handled, so the WebView skips its
                // own console logging.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                VdsAgent.onProgressChangedStart(view, newProgress);
                // A page going 30, then 70, then 100 shows the bar, sets it to 30 and then 70, and
                // hides it at 100. Visibility is only set again when the bar is not already
                // showing.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(progressBar, View.GONE);
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(progressBar, View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
                VdsAgent.onProgressChangedEnd(view, newProgress);
            }
        };
        bridgeWebView.setWebChromeClient(webChromeClient);
        // VdsAgent is told about the client after it is installed on the WebView.
        VdsAgent.setWebChromeClient((WebView) bridgeWebView, webChromeClient);
    }

    public void loadUrl(String url) {
        bridgeWebView.loadUrl(url);
        VdsAgent.loadUrl((View) bridgeWebView, url);
    }

    /**
     * Leaving out super means the back key never closes this screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
