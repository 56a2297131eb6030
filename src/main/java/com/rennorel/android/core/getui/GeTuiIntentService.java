/*
 * Turns GeTui callbacks into app events. The SDK delivers a new client id, which is only logged,
 * or a pass-through message. A message's raw bytes are decoded as UTF-8 and posted on the event
 * bus as a GeTuiPushMsgEvent, so subscribers decide what to do with it. GeTuiManager.init
 * registers this class as the receiving service.
 */
package com.rennorel.android.core.getui;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;

import java.nio.charset.StandardCharsets;

/**
 * Receives GeTui messages; a pass-through message's payload is posted as GeTuiPushMsgEvent.
 */
public class GeTuiIntentService extends GTIntentService {

    private static final String TAG = "GeTuiIntentService";

    /**
     * A push message's payload (JSON of GeTuiPushMsgModel).
     */
    public static class GeTuiPushMsgEvent {
        /**
         * Decoded UTF-8 text of the message bytes, never null when posted from
         * onReceiveMessageData.
         */
        public String payload;

        public GeTuiPushMsgEvent(String payload) {
            this.payload = payload;
        }
    }

    /**
     * Nothing in this class parses the payload into this model; subscribers do that with the text
     * they receive.
     */
    public static class GeTuiPushMsgModel {
        public String pushTriggerType;
        public String webUrl;
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        LogHelper.i(TAG, "onReceiveClientId " + clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // A null message or a message without payload is dropped without logging or posting
        // anything.
        byte[] payload = msg == null ? null : msg.getPayload();
        if (payload == null) {
            return;
        }
        String text = new String(payload, StandardCharsets.UTF_8);
        LogHelper.i(TAG, "onReceiveMessageData " + text);
        EventBusManager.post(new GeTuiPushMsgEvent(text));
    }
}
