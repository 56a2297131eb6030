/*
 * Stand-in for JsBridge's BridgeWebView: a WebView with a native handler registry and dispatch.
 *
 * Page -> native: dispatchFromPage(handlerName, data, callback) runs the registered handler
 * (the default handler when the name is empty or unknown): this is what the page's script does
 * through the bridge, and what the host's `js <handler> <json>` step calls.
 * Native -> page: callHandler(name, data, callback) records the call (getNativeCalls) and
 * evaluates "WebViewJavascriptBridge._handleMessageFromNative(<message json>)" in the page; the
 * page answers with respondFromPage(callbackId, data), which runs the native callback.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class BridgeWebView extends WebView {

    private static final List<BridgeWebView> sLiveViews = new ArrayList<>();

    /** One native -> page call. */
    public static class NativeCall {
        public final String callbackId;
        public final String handlerName;
        public final String data;

        NativeCall(String callbackId, String handlerName, String data) {
            this.callbackId = callbackId;
            this.handlerName = handlerName;
            this.data = data;
        }

        String toMessageJson() {
            JSONObject message = new JSONObject();
            try {
                message.put("callbackId", callbackId);
                message.put("handlerName", handlerName);
                message.put("data", data);
            } catch (JSONException ignored) {
            }
            return message.toString();
        }

        @Override
        public String toString() {
            return toMessageJson();
        }
    }

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> mResponseCallbacks = new ConcurrentHashMap<>();
    private final List<NativeCall> mNativeCalls = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler mDefaultHandler = new DefaultHandler();
    private final AtomicLong mCallCounter = new AtomicLong();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
        synchronized (sLiveViews) {
            sLiveViews.add(this);
        }
    }

    /** Bridge views not yet destroyed, oldest first (for the host). */
    public static List<BridgeWebView> getLiveViews() {
        synchronized (sLiveViews) {
            return new ArrayList<>(sLiveViews);
        }
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handlerName != null && handler != null) {
            mHandlers.put(handlerName, handler);
        }
    }

    public void unregisterHandler(String handlerName) {
        if (handlerName != null) {
            mHandlers.remove(handlerName);
        }
    }

    public boolean hasHandler(String handlerName) {
        return mHandlers.containsKey(handlerName);
    }

    /**
     * Page -> native: runs the handler registered as {@code handlerName} (the default handler
     * for an empty or unknown name) with {@code data}; its answer goes to {@code callback}.
     * Returns false when no handler took the call.
     */
    public boolean dispatchFromPage(String handlerName, String data, CallBackFunction callback) {
        // A name that is not empty but not registered falls back to the default handler here;
        // JsBridge runs the default handler only for messages without a name and drops the rest.
        BridgeHandler handler = handlerName == null || handlerName.isEmpty() ? null : mHandlers.get(handlerName);
        if (handler == null) {
            handler = mDefaultHandler;
        }
        if (handler == null) {
            return false;
        }
        CallBackFunction answer = callback != null ? callback : new CallBackFunction() {
            @Override
            public void onCallBack(String ignored) {
            }
        };
        handler.handler(data, answer);
        return true;
    }

    /** Native -> page: calls the page's handler {@code handlerName}; its answer runs {@code callback}. */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        String callbackId = null;
        if (callback != null) {
            callbackId = "JAVA_CB_" + mCallCounter.incrementAndGet() + "_" + System.currentTimeMillis();
            mResponseCallbacks.put(callbackId, callback);
        }
        NativeCall call = new NativeCall(callbackId, handlerName, data);
        mNativeCalls.add(call);
        // The call goes out at once, even before a page has loaded; JsBridge holds such messages
        // until its client sees the page finish and injects the bridge script.
        sendToPage(call);
    }

    /** Native -> page calls made so far, oldest first. */
    public List<NativeCall> getNativeCalls() {
        return new ArrayList<>(mNativeCalls);
    }

    /** The page's answer to a native call: runs and forgets the call's callback. */
    public boolean respondFromPage(String callbackId, String data) {
        CallBackFunction callback = callbackId == null ? null : mResponseCallbacks.remove(callbackId);
        if (callback == null) {
            return false;
        }
        callback.onCallBack(data);
        return true;
    }

    private void sendToPage(NativeCall call) {
        final String script = "WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(call.toMessageJson()) + ");";
        // Off the main thread the script is posted to the main thread; JsBridge's dispatch only
        // sends from the main thread and drops the message otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    @Override
    public void destroy() {
        synchronized (sLiveViews) {
            sLiveViews.remove(this);
        }
        mHandlers.clear();
        mResponseCallbacks.clear();
        super.destroy();
    }
}
