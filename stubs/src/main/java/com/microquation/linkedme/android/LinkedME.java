/*
 * Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android.LinkedME, not served
 * by any registry). The link service is not rebuilt: a deep link arrives through the public entry
 * handleDeepLink(Uri) (the host's "link <uri>" step calls it). The URI's query parameter "channel"
 * becomes the channel, "title" the content title, every other query parameter a control param;
 * the URI itself is the LM link. As the SDK does, the handle activity is started with the extras
 * "lmLinkProperties" and "lmUniversalObject" only once the app allowed it (setImmediate(true));
 * until then the link waits.
 */
package com.microquation.linkedme.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.microquation.linkedme.android.indexing.LMUniversalObject;
import com.microquation.linkedme.android.util.LinkProperties;

public class LinkedME {
    private static final String TAG = "LinkedME";
    public static final String LM_LINKPROPERTIES = "lmLinkProperties";
    public static final String LM_UNIVERSALOBJECT = "lmUniversalObject";

    private static volatile LinkedME sInstance;

    private final Context mContext;
    private final String mKey;
    private boolean mDebug;
    private boolean mImmediate;
    private String mHandleActivity;
    private LinkProperties mPendingProperties;
    private LMUniversalObject mPendingObject;

    private LinkedME(Context context, String key) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mKey = key;
    }

    public static LinkedME getInstance(Context context, String key) {
        if (sInstance == null) {
            synchronized (LinkedME.class) {
                if (sInstance == null && context != null) {
                    sInstance = new LinkedME(context, key);
                }
            }
        }
        return sInstance;
    }

    /** null before getInstance(Context, String). */
    public static LinkedME getInstance() {
        return sInstance;
    }

    public LinkedME setDebug() {
        mDebug = true;
        return this;
    }

    /** Whether a received link may open the handle activity now; true hands over a waiting link. */
    public synchronized void setImmediate(boolean immediate) {
        mImmediate = immediate;
        if (immediate) {
            dispatchPending();
        }
    }

    public synchronized void setHandleActivity(String activityClassName) {
        mHandleActivity = activityClassName;
    }

    /**
     * A deep link arrives. Returns false when the SDK is not set up (no getInstance(ctx, key)) or
     * the URI is empty.
     */
    public static boolean handleDeepLink(Uri uri) {
        LinkedME linkedME = sInstance;
        if (linkedME == null || uri == null || TextUtils.isEmpty(uri.toString())) {
            Log.i(TAG, "deep link dropped: " + uri);
            return false;
        }
        LinkProperties properties = new LinkProperties().setLMLink(uri.toString());
        LMUniversalObject object = new LMUniversalObject();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                if ("channel".equals(name)) {
                    properties.setChannel(value);
                } else if ("title".equals(name)) {
                    object.setTitle(value);
                } else {
                    properties.addControlParameter(name, value);
                    object.addContentMetadata(name, value);
                }
            }
        }
        synchronized (linkedME) {
            linkedME.mPendingProperties = properties;
            linkedME.mPendingObject = object;
            if (linkedME.mImmediate) {
                linkedME.dispatchPending();
            }
        }
        return true;
    }

    private void dispatchPending() {
        if (mPendingProperties == null || TextUtils.isEmpty(mHandleActivity)) {
            return;
        }
        final Intent intent = new Intent();
        intent.setClassName(mContext, mHandleActivity);
        intent.putExtra(LM_LINKPROPERTIES, mPendingProperties);
        intent.putExtra(LM_UNIVERSALOBJECT, mPendingObject);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mDebug) {
            Log.i(TAG, "open " + mHandleActivity + " with " + mPendingProperties);
        }
        mPendingProperties = null;
        mPendingObject = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mContext.startActivity(intent);
            }
        });
    }
}
