/*
 * Keeps one process-wide client for experiment parameters. init stores the application context,
 * identifier and token, then starts a timer that fetches data at once and every ten minutes. Each
 * valid response goes to RobustCacheManager. getRobustDataImmediate fetches on demand and reports
 * the outcome through a callback. The typed getters read one field from one experiment's cached
 * JSON object and fall back to the caller's default. Fetching needs isContextIllegal to be false,
 * both in startTimer and in getRobustDataImmediate. release stops the timer, cancels calls and
 * clears memory and file caches, after which init can run again.
 */
package com.rennorel.android.robust;

import android.content.Context;
import android.text.TextUtils;

import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.robust.cache.RobustCacheManager;
import com.rennorel.android.robust.constans.RobustCommonFieldMap;
import com.rennorel.android.robust.http.CallManager;
import com.rennorel.android.robust.http.RobustRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Robust {

    public static final String TAG = "Robust";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object.
     */
    private volatile static Robust instance;

    private String identifier;
    private String token;

    private Context mAppContext;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts retries after failed timed fetches. Each scheduled run and release reset it to zero.
     */
    private int retryCount = 0;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static Robust getInstance() {
        if (instance == null) {
            synchronized (Robust.class) {
                if (instance == null) {
                    instance = new Robust();
                }
            }
        }
        return instance;
    }

    /**
     * 需要初始化，已初始化时直接返回
     */
    public void init(Context context, String identifier, String token) {
        // Once all three values are set, a repeated call changes nothing, even with a different
        // identifier or token. After release nulls identifier and token, this check passes again.
        if (!isContextIllegal()) {
            return;
        }
        // Only the first context is kept, and only its application context, so the singleton never
        // holds a shorter-lived context.
        if (mAppContext == null) {
            mAppContext = context.getApplicationContext();
        }
        this.identifier = identifier;
        this.token = token;
        // The timer starts only after the fields above are set, because startTimer rejects an
        // incomplete state.
        startTimer();
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getToken() {
        // Never returns null: a null or empty token becomes "".
        return TextUtils.isEmpty(token) ? "" : token;
    }

    private void startTimer() {
        if (isContextIllegal()) {
            return;
        }
        // A second call keeps the existing timer, so only one periodic fetch runs.
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    startRequestRobustData(false);
                }
            };
            // The delay is 0, so the first fetch is immediate. After that the period is 10 × 60 ×
            // 1000 = 600000 ms, run on the Timer's own thread.
            timer.schedule(timerTask, 0, 10 * 60 * 1000);
        }
    }

    /**
     * Nulls both fields so startTimer builds a fresh Timer next time. A cancelled java.util.Timer
     * cannot schedule again.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * A scheduled run resets the count and cancels pending calls, and each failure calls back with
     * isRetry true. Example: a tick fails, then retries 1, 2 and 3 fail; the next failure sees
     * retryCount 3 and stops until the next tick.
     */
    private void startRequestRobustData(boolean isRetry) {
        if (isRetry) {
            if (retryCount >= 3) {
                return;
            }
            retryCount++;
        } else {
            retryCount = 0;
            CallManager.getInstance().cancelAll();
        }

        Map<String, String> commonFieldMap = RobustCommonFieldMap.buildCommonFieldMap();
        RobustRequest.getInstance().fetchRobustData(commonFieldMap, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> iBaseModel) {
                // Bad or JSON-null payloads are dropped without a retry, so the last cached data
                // stays in place.
                if (ObjectHelper.isIllegal(iBaseModel) || iBaseModel.isIllegal()
                        || ObjectHelper.isIllegal(iBaseModel.data) || iBaseModel.data.isJsonNull()) {
                    return;
                }
                RobustCacheManager.getInstance().cacheRobustData(iBaseModel.data);
            }

            @Override
            public void onFailure(Throwable error) {
                LogHelper.i(TAG, "fetchRobustData onFailure " + error.toString());
                // Only request failures lead to a retry.
                startRequestRobustData(true);
            }
        });
    }

    /**
     * 立即拉取数据，用于正式拿取数据时使用
     *
     * @param callback
     */
    public void getRobustDataImmediate(final GetRobustDataImmediateCallback callback) {
        // Callers get onFailure at once if init has not supplied context, identifier and token.
        if (isContextIllegal()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // 取消队列中的请求
        CallManager.getInstance().cancelAll();
        Map<String, String> commonFieldMap = RobustCommonFieldMap.buildCommonFieldMap();

        // The callback may be null, so every path checks it before use.
        RobustRequest.getInstance().fetchRobustData(commonFieldMap, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> iBaseModel) {
                if (ObjectHelper.isIllegal(iBaseModel) || iBaseModel.isIllegal()
                        || ObjectHelper.isIllegal(iBaseModel.data) || iBaseModel.data.isJsonNull()) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }
                // onSuccess follows even when the cache manager skips the write because the last
                // write was less than a second ago.
                RobustCacheManager.getInstance().cacheRobustData(iBaseModel.data);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });

    }

    /**
     * 获取所有AB实验的结果 包括缓存到本地的，数据为最后一次成功获取到的数据
     *
     * @return
     */
    public HashMap<String, JsonObject> getRobustData() {
        // Memory comes first and the file is the fallback, so the result can be null.
        return RobustCacheManager.getInstance().getRobustData();
    }

    /**
     * 获取某个AB实验的结果 包括缓存到本地的，数据为最后一次成功获取到的数据
     *
     * @param experimentName
     */
    public JsonObject getRobustDataWithExperimentName(String experimentName) {
        return RobustCacheManager.getInstance().getOnceData(experimentName);
    }

    /**
     * 获取某个AB实验的参数结果
     *
     * @param experimentName
     * @param fieldName
     */

    public boolean getBooleanRobustData(String experimentName, String fieldName, boolean defaultValue) {
        JsonElement jsonElement = parseOnceRobustData(experimentName, fieldName);
        if (jsonElement == null) return defaultValue;
        // Conversion follows Gson's getAsBoolean, as the int, String and float getters below
        // follow getAsInt, getAsString and getAsFloat.
        return jsonElement.getAsBoolean();
    }

    public int getIntRobustData(String experimentName, String fieldName, int defaultValue) {
        JsonElement jsonElement = parseOnceRobustData(experimentName, fieldName);
        if (jsonElement == null) return defaultValue;
        return jsonElement.getAsInt();
    }

    public String getStringRobustData(String experimentName, String fieldName, String defaultValue) {
        JsonElement jsonElement = parseOnceRobustData(experimentName, fieldName);
        if (jsonElement == null) return defaultValue;
        return jsonElement.getAsString();
    }

    public float getFloatRobustData(String experimentName, String fieldName, float defaultValue) {
        JsonElement jsonElement = parseOnceRobustData(experimentName, fieldName);
        if (jsonElement == null) return defaultValue;
        return jsonElement.getAsFloat();
    }

    /**
     * Returns null when the experiment object is reported illegal or the field is missing or JSON
     * null. The typed getters turn that null into the caller's default.
     */
    private JsonElement parseOnceRobustData(String experimentName, String fieldName) {
        JsonObject onceRobustData = getInstance().getRobustDataWithExperimentName(experimentName);
        if (ObjectHelper.isIllegal(onceRobustData)) {
            return null;
        }
        LogHelper.i(TAG, "parseOnceRobustData : " + onceRobustData.toString());
        JsonElement jsonElement = onceRobustData.get(fieldName);
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }
        return jsonElement;
    }

    /**
     * 用于反初始化内容和取消网络请求 包括清空缓存数据
     */
    public void release() {
        stopTimer();
        CallManager.getInstance().cancelAll();
        // After this the getters return defaults until new data is cached.
        RobustCacheManager.getInstance().clearData();
        // Clearing identifier and token makes isContextIllegal true, which blocks
        // getRobustDataImmediate and lets init run again. mAppContext is kept.
        identifier = null;
        token = null;
        retryCount = 0;
    }

    /**
     * A null or empty Map counts as illegal, and any other object counts as legal.
     * RobustCacheManager uses this to decide on the file fallback.
     */
    public static boolean isIllegal(Object obj) {
        if (obj == null)
            return true;
        if (obj instanceof Map) {
            Map map = (Map) obj;
            return map.size() == 0;
        }
        return false;
    }

    public boolean isContextIllegal() {
        // All three must be present. An empty identifier or token counts as missing.
        return mAppContext == null || TextUtils.isEmpty(identifier) || TextUtils.isEmpty(token);
    }

    /**
     * Exactly one method is called per getRobustDataImmediate request.
     */
    public interface GetRobustDataImmediateCallback {
        void onSuccess();

        void onFailure();
    }
}
