/*
 * Keeps a list of previously used devices in memory and stores it as one JSON array under the
 * preference key key_local_service_config. requestReadServiceInfos posts a message, so
 * readServiceInfos runs on this handler's looper, reloads the list and passes it to the
 * SyncListener. addServiceInfo merges one device into the list on the caller's thread and saves
 * it. encodeServiceInfos folds the list into what is already stored and keeps the last ten
 * entries.
 */
package com.hpplay.sdk.source.devicemgr.local;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.ServiceInfoParser;
import com.hpplay.sdk.source.browse.sync.listener.SyncListener;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.log.SourceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalDeviceHandler extends Handler {
    public static final String TAG = "LocalDeviceHandler";
    private static final int MSG_READ_SERVICE_INFOS = 0;
    private static final int MAX_SAVED_DEVICES = 10;
    private SyncListener listener;
    private List<LelinkServiceInfo> serviceInfos;
    private Preference preference;

    public LocalDeviceHandler(Looper looper) {
        super(looper);
        SourceLog.i(TAG, "LocalDeviceHandler Constru");
        // A copy-on-write list lets addServiceInfo remove an entry during its own for-each, and
        // lets other threads iterate while the looper thread refills it.
        serviceInfos = new CopyOnWriteArrayList<>();
        preference = Preference.getInstance();
    }

    public List<LelinkServiceInfo> getServiceInfos() {
        return serviceInfos;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_READ_SERVICE_INFOS:
                readServiceInfos();
                break;
        }
        super.handleMessage(msg);
    }

    public void setListener(SyncListener l) {
        listener = l;
    }

    /**
     * The read runs later on this handler's looper, and its result arrives through the listener,
     * not as a return value.
     */
    public void requestReadServiceInfos(boolean isReset) {
        Message message = Message.obtain();
        message.obj = isReset;
        message.what = MSG_READ_SERVICE_INFOS;
        sendMessage(message);
    }

    private void readServiceInfos() {
        SourceLog.i(TAG, "readServiceInfos");
        String jsonString = preference.get("key_local_service_config", null);
        // A missing or empty stored value leaves the current list untouched, but the listener
        // below is still called with it.
        if (!TextUtils.isEmpty(jsonString)) {
            // The list is cleared before parsing, so if an element throws, the entries before it
            // stay and the later ones are not added.
            serviceInfos.clear();
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                int length = jsonArray.length();
                LelinkServiceInfo serviceInfo = null;
                for (int i = 0; i < length; i++) {
                    serviceInfo = ServiceInfoParser.parse(jsonArray.optJSONObject(i));
                    serviceInfos.add(serviceInfo);
                }
            } catch (Exception e) {
                SourceLog.w(TAG, e);
            }
            SourceLog.i(TAG, "readServiceInfos jsonString-->" + jsonString);
        }


        if (listener != null) {
            listener.onSync(1, serviceInfos);
        }
    }

    private void writeServiceInfos(List<LelinkServiceInfo> list) {
        SourceLog.i(TAG, "writeServiceInfos");
        if (list == null) {
            return;
        }
        String jsonString = encodeServiceInfos(list);
        preference.put("key_local_service_config", jsonString);
    }

    /**
     * Only the first stored entry that isSameDevice matches is merged. The new entry is appended
     * only when nothing was merged and its uid is non-empty. The list is saved in every case, even
     * when unchanged.
     */
    public void addServiceInfo(LelinkServiceInfo serviceInfo) {
        if (serviceInfos == null) {
            return;
        }
        boolean isModified = false;
        if (!serviceInfos.isEmpty()) {
            for (LelinkServiceInfo info : serviceInfos) {
                if (isSameDevice(info, serviceInfo)) {
                    isModified = true;
                    // The new entry has browser info 4 and the stored one lacks it, so only that
                    // key 4 info is applied to the stored entry.
                    if (serviceInfo.getBrowserInfos().get(4) != null && info.getBrowserInfos().get(4) == null) {
                        info.updateByBroserInfo(3, serviceInfo.getBrowserInfos().get(4));
                    } else if (serviceInfo.getBrowserInfos().get(4) == null && info.getBrowserInfos().get(4) != null) {
                        // The new entry lacks key 4 but the stored one has it, so every browser
                        // info of the new entry is applied to the stored one.
                        for (Integer key : serviceInfo.getBrowserInfos().keySet()) {
                            info.updateByBroserInfo(3, serviceInfo.getBrowserInfos().get(key));
                        }
                    } else if (serviceInfo.getBrowserInfos().get(4) != null && info.getBrowserInfos().get(4) != null) {
                        // Both entries have key 4, so the new entry's infos under keys 4, 1 and 3
                        // are applied in that order, where present.
                        if (serviceInfo.getBrowserInfos().get(4) != null) {
                            info.updateByBroserInfo(3, serviceInfo.getBrowserInfos().get(4));
                        }
                        if (serviceInfo.getBrowserInfos().get(1) != null) {
                            info.updateByBroserInfo(3, serviceInfo.getBrowserInfos().get(1));
                        }
                        if (serviceInfo.getBrowserInfos().get(3) != null) {
                            info.updateByBroserInfo(3, serviceInfo.getBrowserInfos().get(3));
                        }
                    } else {
                        // neither entry has browser info 4: replace the stored entry with the new one
                        serviceInfos.remove(info);
                        // Clearing the flag lets the check below append the new entry in place of
                        // the removed one; with an empty uid, nothing takes its place.
                        isModified = false;
                    }
                    break;
                }
            }
        }
        if (!isModified && !TextUtils.isEmpty(serviceInfo.getUid())) {
            serviceInfos.add(serviceInfo);
        }
        saveServiceInfos(serviceInfos);
    }

    public void saveServiceInfos(List<LelinkServiceInfo> serviceInfos) {
        String jsonString = encodeServiceInfos(serviceInfos);
        SourceLog.i(TAG, "updateDevices save jsonString " + jsonString);
        preference.put("key_local_service_config", jsonString);
    }

    /**
     * Clears only the in-memory list; the stored value stays, so the next read brings the devices
     * back.
     */
    public void removeAllServiceInfos() {
        SourceLog.i(TAG, "removeAllLocalServiceInfo");
        if (serviceInfos != null) {
            serviceInfos.clear();
        }
    }

    private String encodeServiceInfos(List<LelinkServiceInfo> serviceInfos) {
        JSONArray array = new JSONArray();
        // Merging starts from what is already stored, so the list passed in adds devices not yet
        // saved and replaces matching stored ones, but never drops stored ones.
        String lastJson = preference.get("key_local_service_config", "");
        List<LelinkServiceInfo> listReader = new ArrayList<>();
        // An empty stored value is not valid JSON, so this throws and listReader stays empty.
        try {
            JSONArray jsonArray = new JSONArray(lastJson);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                LelinkServiceInfo serviceInfo = ServiceInfoParser.parse(jsonArray.optJSONObject(i));
                listReader.add(serviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SourceLog.e(TAG, "", e);
        }

        int size = listReader.size();
        List<LelinkServiceInfo> needSaveInfos = new ArrayList<>();
        for (LelinkServiceInfo serviceInfo : serviceInfos) {
            // With nothing stored, each entry is encoded here in list order; listReader stays
            // empty, so the capped loop below adds nothing and no ten-entry limit applies.
            if (size == 0) {
                array.put(serviceInfo.encode());
            } else {
                // isHaveSameId stays true only when no stored entry matches; a match replaces the
                // stored entry in place, keeping its position.
                boolean isHaveSameId = true;
                for (int j = 0; j < listReader.size(); j++) {
                    if (isSameDevice(serviceInfo, listReader.get(j))) {
                        listReader.set(j, serviceInfo);
                        isHaveSameId = false;
                        break;
                    }
                }
                if (isHaveSameId) {
                    needSaveInfos.add(serviceInfo);
                }
            }
        }
        if (needSaveInfos.size() != 0) {
            listReader.addAll(needSaveInfos);
        }

        // keep only the most recent entries
        size = listReader.size();
        List<LelinkServiceInfo> saveInfos;
        // Example: 8 stored plus 4 new gives 12 entries, and subList(2, 12) keeps the last 10,
        // dropping the two oldest stored ones, since new entries are appended at the end.
        if (size > MAX_SAVED_DEVICES) {
            saveInfos = listReader.subList(size - MAX_SAVED_DEVICES, size);
        } else {
            saveInfos = listReader;
        }

        size = saveInfos.size();
        // offset counts the leading entries dropped, 2 in that example, so indices 2 to 11 are
        // written.
        int offset = listReader.size() - size;
        for (int i = offset; i < listReader.size(); i++) {
            array.put(listReader.get(i).encode());
        }
        return array.toString();
    }

    /**
     * Clears the listener and the pending messages, then stops the looper, so later requests are
     * never handled. quitSafely exists only from API 18, so older versions use quit.
     */
    public void quit2() {
        if (listener != null) {
            listener = null;
        }
        removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= 18) {
            getLooper().quitSafely();
        } else {
            getLooper().quit();
        }
    }

    /**
     * Entries match when both uids are non-null and equal, or when name and ip are both equal. So
     * uids a and b with the same name and ip still match.
     */
    private boolean isSameDevice(LelinkServiceInfo one, LelinkServiceInfo other) {
        if (one.getUid() != null && other.getUid() != null) {
            if (TextUtils.equals(one.getUid(), other.getUid())) {
                return true;
            }
        }
        return TextUtils.equals(one.getName(), other.getName()) && TextUtils.equals(one.getIp(), other.getIp());
    }
}
