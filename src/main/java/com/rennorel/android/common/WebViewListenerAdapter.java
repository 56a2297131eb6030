/*
 * Empty implementations of the three WebViewListener callbacks, so subclasses override only what
 * they need.
 */
package com.rennorel.android.common;

public abstract class WebViewListenerAdapter implements BaseWebViewFragment.WebViewListener {
    @Override
    public void showErrorListener() {

    }

    @Override
    public void showNormalListener() {

    }

    @Override
    public void onPageFinishedListener() {

    }
}
