/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): told when the stored receiver list has
 * been read (type 1 = local store).
 */
package com.hpplay.sdk.source.browse.sync.listener;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface SyncListener {
    void onSync(int type, List<LelinkServiceInfo> infos);
}
