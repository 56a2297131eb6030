/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): the device search result callback.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {
    int BROWSE_SUCCESS = 1;
    int BROWSE_STOP = 2;

    void onBrowse(int resultCode, List<LelinkServiceInfo> infos);
}
