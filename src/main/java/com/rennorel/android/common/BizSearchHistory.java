/*
 * Keeps up to 20 distinct search strings, newest first, as one JSON array string under
 * KEY_YSJD_SEARCH_HISTORY. putHistory reads the stored list, removes any copy of the new value,
 * puts the value at the front, trims the list and writes it back. getHistoryList only parses what
 * is stored. There is no in-memory cache, so every call reads or writes storage.
 */
package com.rennorel.android.common;

import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.SPManager;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class BizSearchHistory {

    private static final int MAX_TAG_COUNT = 20;

    /**
     * The field is volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile BizSearchHistory instance;

    public static BizSearchHistory getInstance() {
        if (instance == null) {
            synchronized (BizSearchHistory.class) {
                if (instance == null) {
                    instance = new BizSearchHistory();
                }
            }
        }
        return instance;
    }

    /**
     * 添加搜索历史
     *
     * @param value
     */
    public void putHistory(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        List<String> historyList = getHistoryList();
        if (null == historyList) {
            historyList = new ArrayList<>();
        }

        // All copies are removed before the value is put at the front. For example, ["b","a","c"]
        // plus "a" becomes ["a","b","c"].
        if (historyList.contains(value)) { // 如果有重复的, 删除重复的
            List<String> newList = new ArrayList<>();
            for (String str : historyList) {
                if (!value.equals(str)) {
                    newList.add(str);
                }
            }

            historyList.clear();
            historyList.addAll(newList);
        }

        historyList.add(0, value);
        checkIsFull(historyList);

        String jsonStr = GsonManager.toJson(historyList);
        SPManager.getInstance().putString(BizApplication.getInstance(), BizSPConstants.KEY_YSJD_SEARCH_HISTORY, jsonStr);
    }

    /**
     * 获取历史列表, 后添加的排在前面
     *
     * @return
     */
    public List<String> getHistoryList() {
        String list = SPManager.getInstance().getString(
                BizApplication.getInstance(),
                BizSPConstants.KEY_YSJD_SEARCH_HISTORY,
                "");
        if (TextUtils.isEmpty(list)) {
            // Empty storage, including after clearHistory, returns null rather than an empty list,
            // so callers must check for null.
            return null;
        }

        return GsonManager.fromJsonArray(list, new TypeToken<List<String>>() {
        }.getType());

    }

    /**
     * 清空搜索历史
     */
    public void clearHistory() {
        SPManager.getInstance().putString(BizApplication.getInstance(), BizSPConstants.KEY_YSJD_SEARCH_HISTORY, "");
    }

    private void checkIsFull(List<String> historyList) {
        if (null == historyList) {
            return;
        }

        // This trims in place from the tail. With 21 entries, subList(20, 21).clear() drops the
        // oldest one.
        if (historyList.size() > MAX_TAG_COUNT) { // 最多只存储20条
            historyList.subList(MAX_TAG_COUNT, historyList.size()).clear();
        }
    }

}
