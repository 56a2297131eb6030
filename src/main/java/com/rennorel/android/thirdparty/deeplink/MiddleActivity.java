/*
 * An invisible pass-through activity that reads deep-link data from its launching intent, records
 * it, and closes itself. The link's channel and control params are saved through DeeplinkManager,
 * "tv_channel" is cached in BizCache, and a "source" of "xj" can trigger a sticky event carrying
 * an ip:port address for a dialog shown elsewhere. onCreate ends in finish on every path, so the
 * activity never stays on screen.
 */
package com.rennorel.android.thirdparty.deeplink;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJServerStateManager;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.SPManager;
import com.microquation.linkedme.android.indexing.LMUniversalObject;
import com.microquation.linkedme.android.util.LinkProperties;

import java.util.HashMap;
import java.util.Map;

public class MiddleActivity extends AppCompatActivity {
    private static final String TAG = MiddleActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.i(TAG, "onCreate: MiddleActivity is called.");

        LinkProperties linkProperties = getIntent().getParcelableExtra("lmLinkProperties");

        LMUniversalObject lmUniversalObject = getIntent().getParcelableExtra("lmUniversalObject");

        if(null != linkProperties) {
            LogHelper.i(TAG,"Channel " + linkProperties.getChannel());
            LogHelper.i(TAG,"control params " + linkProperties.getControlParams());
            LogHelper.i(TAG,"link(深度链接) " + linkProperties.getLMLink());
            String coachPlusId = linkProperties.getControlParams().get("coachPlusId");
            LogHelper.i(TAG,"coachPlusId " + coachPlusId);

            DeeplinkManager.DeeplinkModel deeplinkModel = new DeeplinkManager.DeeplinkModel();
            deeplinkModel.channel = linkProperties.getChannel();
            deeplinkModel.params = linkProperties.getControlParams();
            // The whole control-param map is stored as it came from the link, not only the keys
            // read below.
            DeeplinkManager.getInstance().saveDeeplinkModel(this, deeplinkModel);

            HashMap<String, String> controlParams = linkProperties.getControlParams();
            if(controlParams != null) {
                String tvChannel = controlParams.get("tv_channel");
                LogHelper.i(TAG, "tvChannel " + tvChannel);
                // If the link has no "tv_channel" key, null is passed on as is.
                BizCache.getInstance().setTvChannel(tvChannel);
                String deepLinkSource = controlParams.get("source");
                // A missing "source" gives null here, which enterYSXJByDeeplink treats as nothing
                // to do.
                enterYSXJByDeeplink(deepLinkSource, controlParams);
            }
        }

        if(null != lmUniversalObject) {
            LogHelper.i(TAG,"title " + lmUniversalObject.getTitle());

            // Control params come from linkProperties, not from the universal object, and are
            // logged as null when no link properties arrived.
            LogHelper.i(TAG,"control " + (linkProperties != null ? linkProperties.getControlParams() : null));
            LogHelper.i(TAG,"metadata " + lmUniversalObject.getMetadata());
        }

        // Reached even when both extras are absent, so a bare launch just opens and closes.
        finish();
    }

    /**
     * Acts only for source "xj"; any exception, such as from a null map lookup, is caught and
     * printed so the activity still finishes.
     */
    private void enterYSXJByDeeplink(String deepLinkSource, Map<String,String> controlParams){
        try {
            if(!TextUtils.isEmpty(deepLinkSource)){
                if("xj".equals(deepLinkSource)){
                    //如果已经连接，就不需要弹窗了
                    if(YSXJServerStateManager.getInstance().getWebSocketState()== 90001) return;

                    String ip = controlParams.get("ip");
                    String port = controlParams.get("port");

                    // The port is only checked for being non-empty, not for being numeric.
                    if(YSXJCourseService.isLocalNetworkAddress(ip) && !TextUtils.isEmpty(port)){
                        SPManager.getInstance().putBoolean(MiddleActivity.this, "homepage_can_show_dialog", false);

                        String url = ip+":"+port;
                        EventBusEvents.ShowYSXJDialogEvent event = new EventBusEvents.ShowYSXJDialogEvent();
                        event.url = url;
                        // Posted sticky so a subscriber that registers after this activity has
                        // finished still receives the last event.
                        EventBusManager.postSticky(event);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
