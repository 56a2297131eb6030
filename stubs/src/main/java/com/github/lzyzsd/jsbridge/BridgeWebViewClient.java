/*
 * Stand-in for JsBridge's BridgeWebViewClient: the WebViewClient a BridgeWebView is given (the
 * app subclasses it for page events). Bridge messages go through BridgeWebView's registry, so
 * this client adds no behaviour of its own beyond knowing its view.
 */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

/**
 * This client overrides nothing, whereas JsBridge's client also catches bridge urls and injects
 * the bridge script when a page finishes.
 */
public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView mWebView;

    public BridgeWebViewClient(BridgeWebView webView) {
        mWebView = webView;
    }

    public BridgeWebView getBridgeWebView() {
        return mWebView;
    }
}
