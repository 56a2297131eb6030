/*
 * Stand-in for the Lebo cast SDK's entry point (com.hpplay.sdk.source.api.LelinkSourceSDK, not
 * served by any registry). The cast TV is a device, so this is a plain stand-in:
 *
 * - Device setting: the system property "lebo.device.name" names the one receiver a search finds
 *   ("lebo.device.ip", default 127.0.0.1, its address). Unset or empty: the search finds nothing
 *   (the caller's own timeout then reports the failure).
 * - startMirror to that receiver succeeds (ILelinkPlayerListener.onLoading, onStart); to any
 *   other receiver it fails with onError(210000, 210004), "the TV is not online". With the system
 *   property "lebo.mirror" set to "fail" the receiver refuses: onError(211000, 211002).
 * - Mirroring and the PCM audio pushed while mirroring are recorded (getMirrorDeviceName,
 *   getPCMBytes, getEffectPCMBytes...) for the host and the tests; nothing is sent anywhere.
 * Callbacks arrive on the main thread, as posted messages.
 */
package com.hpplay.sdk.source.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.BrowserInfo;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.log.SourceLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LelinkSourceSDK {
    private static final String TAG = "LelinkSourceSDK";

    /** Setting: the name of the one receiver on the network (none when unset). */
    public static final String PROPERTY_DEVICE_NAME = "lebo.device.name";
    /** Setting: that receiver's address. */
    public static final String PROPERTY_DEVICE_IP = "lebo.device.ip";
    /** Setting: "fail" when the receiver refuses the mirror. */
    public static final String PROPERTY_MIRROR = "lebo.mirror";

    private static final int RECEIVER_PORT = 7100;

    private static volatile LelinkSourceSDK sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private boolean mBound;
    private boolean mDebug;
    private boolean mBrowsing;
    private IBrowseListener mBrowseListener;
    private ILelinkPlayerListener mPlayListener;

    private LelinkServiceInfo mMirrorDevice;
    private boolean mMirroring;
    private boolean mPaused;
    private final List<String> mMirrorHistory = Collections.synchronizedList(new ArrayList<String>());
    private long mPCMBytes;
    private int mPCMChunks;
    private long mEffectPCMBytes;
    private int mLastSampleRate;
    private int mLastChannel;

    public static LelinkSourceSDK getInstance() {
        if (sInstance == null) {
            synchronized (LelinkSourceSDK.class) {
                if (sInstance == null) {
                    sInstance = new LelinkSourceSDK();
                }
            }
        }
        return sInstance;
    }

    public void bindSdk(Context context, String appId, String appSecret, final IBindSdkListener listener) {
        final boolean success = context != null && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret);
        if (success) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Preference.getInstance().init(mContext);
            mBound = true;
        }
        SourceLog.i(TAG, "bindSdk " + success);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBindCallback(success);
                }
            });
        }
    }

    public void unBindSdk() {
        stopBrowse();
        stopPlay();
        mBound = false;
        mBrowseListener = null;
        mPlayListener = null;
        mContext = null;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public void setBrowseResultListener(IBrowseListener listener) {
        mBrowseListener = listener;
    }

    public void setPlayListener(ILelinkPlayerListener listener) {
        mPlayListener = listener;
    }

    /** The receiver the setting names, or null when it names none. */
    private static LelinkServiceInfo configuredDevice() {
        String name = System.getProperty(PROPERTY_DEVICE_NAME, "");
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String ip = System.getProperty(PROPERTY_DEVICE_IP, "127.0.0.1");
        LelinkServiceInfo info = new LelinkServiceInfo(1, new BrowserInfo(1, name, ip, RECEIVER_PORT));
        info.setUid(Integer.toHexString((name + "@" + ip).hashCode()));
        return info;
    }

    public void startBrowse() {
        if (!mBound) {
            SourceLog.i(TAG, "startBrowse before bindSdk");
            return;
        }
        mBrowsing = true;
        final LelinkServiceInfo device = configuredDevice();
        SourceLog.i(TAG, "startBrowse found " + device);
        if (device == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBrowsing && mBrowseListener != null) {
                    List<LelinkServiceInfo> list = new ArrayList<>();
                    list.add(device);
                    mBrowseListener.onBrowse(IBrowseListener.BROWSE_SUCCESS, list);
                }
            }
        });
    }

    public void stopBrowse() {
        mBrowsing = false;
    }

    public void startMirror(final LelinkPlayerInfo playerInfo) {
        final LelinkServiceInfo target = playerInfo == null ? null : playerInfo.getLelinkServiceInfo();
        LelinkServiceInfo device = configuredDevice();
        final boolean known = mBound && target != null && device != null
                && TextUtils.equals(device.getName(), target.getName());
        final boolean refused = known && "fail".equals(System.getProperty(PROPERTY_MIRROR));
        SourceLog.i(TAG, "startMirror " + target + " known " + known + " refused " + refused);
        if (known && !refused) {
            synchronized (this) {
                mMirrorDevice = target;
                mMirroring = true;
                mPaused = false;
                mMirrorHistory.add(target.getName());
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ILelinkPlayerListener listener = mPlayListener;
                if (listener == null) {
                    return;
                }
                if (refused) {
                    // 211000 / 211002: the receiver denies the mirror
                    listener.onError(211000, 211002);
                } else if (known) {
                    listener.onLoading();
                    listener.onStart();
                } else {
                    // 210000 / 210004: the receiver is not online
                    listener.onError(210000, 210004);
                }
            }
        });
    }

    public void stopPlay() {
        final boolean wasMirroring;
        synchronized (this) {
            wasMirroring = mMirroring;
            mMirroring = false;
            mPaused = false;
            mMirrorDevice = null;
        }
        if (wasMirroring) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayListener != null) {
                        mPlayListener.onStop();
                    }
                }
            });
        }
    }

    public void pause() {
        if (!mMirroring || mPaused) {
            return;
        }
        mPaused = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayListener != null) {
                    mPlayListener.onPause();
                }
            }
        });
    }

    public void resume() {
        if (!mMirroring || !mPaused) {
            return;
        }
        mPaused = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayListener != null) {
                    mPlayListener.onStart();
                }
            }
        });
    }

    /** Audio for the receiver while mirroring; format 2 = 16-bit PCM. Taken only while mirroring. */
    public synchronized void updatePCMData(int sampleRate, int channel, int format, byte[] data, int offset, int length) {
        if (!mMirroring || mPaused || data == null) {
            return;
        }
        mPCMBytes += Math.max(0, Math.min(length, data.length - offset));
        mPCMChunks++;
        SourceLog.i(TAG, "updatePCMData " + sampleRate + " Hz, " + mPCMBytes + " bytes in all");
        mLastSampleRate = sampleRate;
        mLastChannel = channel;
    }

    /** Sound effects mixed over the mirrored audio; taken only while mirroring. */
    public synchronized void updateEffectPCMData(int sampleRate, int channel, int format, byte[] data, int offset, int length) {
        if (!mMirroring || mPaused || data == null) {
            return;
        }
        mEffectPCMBytes += Math.max(0, Math.min(length, data.length - offset));
    }

    // ---- what the stand-in recorded, for the host and the tests ----

    public synchronized boolean isMirroring() {
        return mMirroring;
    }

    public synchronized String getMirrorDeviceName() {
        return mMirrorDevice == null ? null : mMirrorDevice.getName();
    }

    public List<String> getMirrorHistory() {
        return new ArrayList<>(mMirrorHistory);
    }

    public synchronized long getPCMBytes() {
        return mPCMBytes;
    }

    public synchronized int getPCMChunks() {
        return mPCMChunks;
    }

    public synchronized long getEffectPCMBytes() {
        return mEffectPCMBytes;
    }

    public synchronized int getLastSampleRate() {
        return mLastSampleRate;
    }

    public synchronized int getLastChannel() {
        return mLastChannel;
    }
}
