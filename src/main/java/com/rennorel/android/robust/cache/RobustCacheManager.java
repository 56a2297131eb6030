/*
 * Holds experiment data in two layers. In memory, a map links each experiment name to its JSON
 * object. The same map is mirrored to a JSON file named by the Robust identifier, under the app's
 * external files directory "robust". cacheRobustData replaces both layers from a network response
 * and skips any write less than a second after the last accepted one. getRobustData reads memory
 * and falls back to the file when memory is null or empty. getOnceData records every looked-up
 * name, misses included, in a second map that each accepted write clears. clearData drops both
 * maps and hands the directory to FileManager.deleteDir.
 */
package com.rennorel.android.robust.cache;

import android.content.Context;
import android.text.TextUtils;

import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.robust.Robust;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RobustCacheManager {

    private static final String TAG = "RobustCacheManager";
    /**
     * Minimum spacing in milliseconds between accepted cache writes, checked in isFastCacheData.
     */
    private static long delayTime = 1000L;
    // 最后一次缓存时间
    private long mLastCacheTimeMS = 0L;

    /**
     * clearDefault sets this to null, and cacheRobustData re-creates it.
     */
    private HashMap<String, JsonObject> robustDatas;
    /**
     * Memo of single-experiment lookups. A key mapped to null records that the experiment was not
     * found.
     */
    private Map<String, JsonObject> mCachedOnceDatas;

    private static volatile RobustCacheManager mInstance;

    public RobustCacheManager() {
        if (robustDatas == null) {
            robustDatas = new HashMap<>();
        }
        if (mCachedOnceDatas == null) {
            mCachedOnceDatas = new HashMap<>();
        }
    }

    public static RobustCacheManager getInstance() {
        if (mInstance == null) {
            synchronized (RobustCacheManager.class) {
                if (mInstance == null) {
                    mInstance = new RobustCacheManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Memory goes first, then the files, so no reader sees stale memory after the file is gone.
     */
    public void clearData() {
        clearDefault();
        clearLocal();
    }

    private void clearDefault() {
        if (robustDatas != null) {
            robustDatas.clear();
            robustDatas = null;
        }
        if (mCachedOnceDatas != null) {
            mCachedOnceDatas.clear();
            mCachedOnceDatas = null;
        }
    }


    /**
     * Targets the whole "robust" directory, not only the current identifier's file.
     */
    private void clearLocal() {
        File robustDataFile = new File(getRobustDataPath());
        FileManager.deleteDir(robustDataFile);
    }

    /**
     * 从网络获取的JsonElement格式化后缓存数据
     *
     * @param element
     */
    public void cacheRobustData(JsonElement element) {
        // The throttle returns before anything is cleared, so a skipped call leaves memory and
        // file untouched.
        if (isFastCacheData()) {
            return;
        }
        if (robustDatas == null) {
            robustDatas = new HashMap<>();
        } else {
            robustDatas.clear();
        }

        // 先清理本地缓存，再写入最新数据
        clearLocal();

        // The element must be a JSON object; otherwise Gson throws IllegalStateException after
        // memory and file are already cleared.
        JsonObject asJsonObject = element.getAsJsonObject();
        HashMap<String, JsonObject> parsedMap = parseRobustData(asJsonObject);
        robustDatas.putAll(parsedMap);
        // Clearing the memo keeps old objects and recorded misses from hiding the new data.
        if (mCachedOnceDatas != null) {
            mCachedOnceDatas.clear();
        }
        // An empty result or missing identifier skips the write, and since the file was deleted
        // above, no file remains.
        cacheLocal(robustDatas);
    }

    /**
     * 存取本地
     *
     * @param map
     */
    private void cacheLocal(HashMap<String, JsonObject> map) {
        String identifier = Robust.getInstance().getIdentifier();
        if (map == null || map.isEmpty() || TextUtils.isEmpty(identifier)) {
            return;
        }
        File robustDataFile = new File(getRobustDataPath());
        if (!robustDataFile.exists()) {
            robustDataFile.mkdirs();
        }
        // The directory path already ends in a separator, so the identifier is appended directly
        // as the file name.
        File localCacheFile = new File(getRobustDataPath() + identifier);
        if (!localCacheFile.exists()) {
            try {
                localCacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileManager.writeSDFile(localCacheFile, new Gson().toJson(map));
    }

    private HashMap<String, JsonObject> getDefaultData() {
        return robustDatas;
    }

    /**
     * Returns null when there is no identifier or no file, so getRobustData can yield null.
     */
    private HashMap<String, JsonObject> getLocalData() {
        String identifier = Robust.getInstance().getIdentifier();
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }
        File localCacheFile = new File(getRobustDataPath() + identifier);
        if (localCacheFile.exists()) {
            String localDataJson = FileManager.readSDFile(localCacheFile);
            JsonElement localElement = new JsonParser().parse(localDataJson);
            return localJsonToMap(localElement);
        }
        return null;
    }

    // 将本地缓存的JSON转换为每个实验名对应的数据
    private HashMap<String, JsonObject> localJsonToMap(JsonElement element) {
        // Anything but a JSON object at the top level gives null rather than an empty map.
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return null;
        }
        JsonObject result = element.getAsJsonObject();
        if (result == null) {
            return null;
        }
        HashMap<String, JsonObject> localData = new HashMap<>();
        for (String experimentName : result.keySet()) {
            JsonElement dataElement = result.get(experimentName);
            if (dataElement == null || dataElement.isJsonNull() || !dataElement.isJsonObject()) {
                continue;
            }
            JsonObject singleResult = dataElement.getAsJsonObject();
            localData.put(experimentName, singleResult);
        }
        return localData;
    }

    /**
     * 解析 data 下的第一层的 key 1. 不为null 2. 从 response 获取到 data 数据 3. data 必须为JsonObject 4. 遍历所有
     * 实验名称不为null字段 5. 每个实验名称都取到其JsonObject
     *
     * @param data
     */
    private HashMap<String, JsonObject> parseRobustData(JsonObject data) {
        // Example: {"a":{"x":1},"b":null,"c":3} yields only "a", since null and non-object values
        // are skipped.
        HashMap<String, JsonObject> localMap = new HashMap<>();
        if (data != null) {
            for (String experimentName : data.keySet()) {
                LogHelper.i(TAG, "cacheRobustData experiment name: " + experimentName);
                JsonElement resultJsonElement = data.get(experimentName);
                if (resultJsonElement != null && !resultJsonElement.isJsonNull()
                        && resultJsonElement.isJsonObject()) {
                    JsonObject singleDataMap = resultJsonElement.getAsJsonObject();
                    localMap.put(experimentName, singleDataMap);
                }
            }
        }

        return localMap;
    }

    /**
     * 本地读取失败返回的是null 如果成功则是每个ab实验的数据
     *
     * @return
     */
    public HashMap<String, JsonObject> getRobustData() {
        // 优先从缓存中读取
        HashMap<String, JsonObject> defaultData = RobustCacheManager
                .getInstance().getDefaultData();
        // The fallback applies both after clearData nulls the map and when no data has been cached
        // in memory yet.
        if (Robust.isIllegal(defaultData)) {
            // 返回本地文件中缓存的数据
            defaultData = RobustCacheManager.getInstance().getLocalData();
        }
        return defaultData;
    }

    /**
     * 从缓存中获取某个实验的数据：已缓存过该实验名则直接返回（可能为null），
     * 否则从全部AB实验数据中查找，并将结果（可能为null）缓存
     *
     * @param experimentName
     * @return
     */
    public JsonObject getOnceData(String experimentName) {
        //检查缓存中是否含有关于该实验名的数据，如果有直接返回，可能为null
        if (checkIfOnceDataCached(experimentName)) {
            // A recorded miss returns null here without reading the file again.
            return getOnceDataCached(experimentName);
        } else {
            HashMap<String, JsonObject> robustData = getRobustData();
            // With no data at all, the miss is recorded so later calls skip the file read until
            // the next cache write.
            if (robustData == null || robustData.isEmpty()) {
                if (mCachedOnceDatas == null) {
                    mCachedOnceDatas = new HashMap<>();
                }
                // 幂等操作
                mCachedOnceDatas.put(experimentName, null);
                return null;
            }
            Set<String> keySet = robustData.keySet();
            // experimentName must not be null, since equals is called on it; this also holds in
            // the memo checks below.
            for (String key : keySet) {
                JsonObject valueJsonElement = robustData.get(key);
                if (experimentName.equals(key)) {
                    if (mCachedOnceDatas == null) {
                        mCachedOnceDatas = new HashMap<>();
                    }
                    // 幂等操作
                    mCachedOnceDatas.put(experimentName, valueJsonElement);
                    return robustData.get(key);
                }
            }
            // The name was not found among the experiments, so a miss is recorded.
            if (mCachedOnceDatas == null) {
                mCachedOnceDatas = new HashMap<>();
            }
            // 幂等操作
            mCachedOnceDatas.put(experimentName, null);
            return null;
        }
    }

    /**
     * Returns true even when the stored value is null, which is what makes misses stick in
     * getOnceData.
     */
    private boolean checkIfOnceDataCached(String experimentName) {
        if (mCachedOnceDatas != null && !mCachedOnceDatas.isEmpty()) {
            Set<String> keySet = mCachedOnceDatas.keySet();
            for (String experiment : keySet) {
                if (experimentName.equals(experiment)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private JsonObject getOnceDataCached(String experimentName) {
        if (mCachedOnceDatas != null && !mCachedOnceDatas.isEmpty()) {
            Set<String> keySet = mCachedOnceDatas.keySet();
            for (String experiment : keySet) {
                JsonObject absJsonObject = mCachedOnceDatas.get(experiment);
                if (experimentName.equals(experiment)) {
                    return absJsonObject;
                }
            }

            return null;
        }
        return null;
    }

    /**
     * Without a context the path is "", so file reads and writes use a path relative to the
     * working directory.
     */
    private String getRobustDataPath() {
        Context context = Robust.getInstance().getApplicationContext();
        if (context == null) {
            return "";
        }
        String path = FileManager.getExternalFilesDir(context,
                "robust") + File.separator;
        return path;
    }

    /**
     * 延迟有效检测
     *
     * @return
     */
    private boolean isFastCacheData() {
        // Example: last write at 10000 ms and now 10500 ms give 500, inside (0, 1000), so the
        // write is skipped and the timestamp stays. At 11200 the gap is 1200 and the write
        // proceeds. The first call compares against 0 and always proceeds, and a backward clock
        // gives a gap ≤ 0, which is accepted.
        long l = System.currentTimeMillis();
        long timeDivide = l - mLastCacheTimeMS;
        if (0 < timeDivide && timeDivide < delayTime) {
            // 缓存时间大于零表明缓存过,时间小于delayTime认为两次缓存过快，本次不缓存
            return true;
        }

        mLastCacheTimeMS = l;
        return false;
    }
}
