/*
 * Callbacks through which LeboManager reports the results of device browsing and the start or
 * failure of mirroring to its caller.
 */
package com.rennorel.android.core.castscreen;

import java.util.List;

public interface CastScreenListener {

    /**
     * 浏览成功
     * @param list
     */
    void onBrowseSuccess(List<CastScreenDevice> list);


    void onBrowseFail();

    /**
     * 投屏成功
     */
    void onMirrorSuccess();

    void onMirrorFail(String msg);

}
