/*
 * Builds WeChat media messages and hands them to the shared IWXAPI from WechatManager. shareWXMini
 * and shareUrl queue their work on one background thread because loadBitmap blocks on a Glide
 * download, while shareImage runs on the caller's thread. All paths end in send, which picks the
 * chat or moments scene and logs whether the request went out.
 */
package com.rennorel.android.thirdparty.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.rennorel.android.BizApplication;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.rennorel.android.thirdparty.wechat.WechatManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shares to WeChat (chat or moments): a mini program card, a web page card or an image. Cover
 * images named by URL are fetched off the main thread and shrunk to WeChat's thumbnail limits.
 * Without the WeChat app nothing is sent.
 */
public class ShareManager {

    private static final String TAG = "ShareManager";

    /**
     * Platform codes for send. PLATFORM_WECHATMOMENTS selects moments, and any other value, not
     * only PLATFORM_WECHAT, selects chat.
     */
    public static final int PLATFORM_WECHAT = 0;
    public static final int PLATFORM_WECHATMOMENTS = 1;

    /** Original id of the mini program the cards open. */
    public static final String MINI_PROGRAM_ID = "WECHAT_MINI_PROGRAM_ID_PLACEHOLDER";

    /**
     * Thumbnail edge in pixels and the byte ceilings for thumbData; mini program cards get the
     * larger 128 KB limit.
     */
    private static final int THUMB_SIZE = 150;
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    private static final int MINI_THUMB_MAX_BYTES = 128 * 1024;

    /**
     * One thread is shared by all calls, so queued shares are built and sent in call order.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void shareWXMini(final Context context, final String img, final String title, final String link) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WXMiniProgramObject miniProgram = new WXMiniProgramObject();
                miniProgram.webpageUrl = link;
                miniProgram.userName = MINI_PROGRAM_ID;
                miniProgram.path = link;
                miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                WXMediaMessage msg = new WXMediaMessage(miniProgram);
                msg.title = title;
                // A cover that fails to load gives a null bitmap, so the card is sent without
                // thumbData.
                msg.thumbData = thumbData(loadBitmap(context, img, 500, 400), MINI_THUMB_MAX_BYTES);
                // Mini program cards always go to chat, never to moments.
                send(msg, PLATFORM_WECHAT, "miniProgram");
            }
        });
    }

    public static void shareUrl(final String img, final String sub, final String title, final String link, final int platform) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = link;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = sub;
                // Uses the application instance as context because this method takes none.
                msg.thumbData = thumbData(loadBitmap(BizApplication.getInstance(), img, THUMB_SIZE, THUMB_SIZE), THUMB_MAX_BYTES);
                send(msg, platform, "webpage");
            }
        });
    }

    public static void shareImage(final Bitmap bitmap, final int platform) {
        if (bitmap == null) {
            return;
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // Uses a fixed 150-pixel width and keeps the height in proportion, so a 1080x1920 bitmap
        // becomes a 150x266 thumbnail. The inner Math.max guards the division.
        msg.thumbData = thumbData(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                Math.max(1, THUMB_SIZE * bitmap.getHeight() / Math.max(1, bitmap.getWidth())), true), THUMB_MAX_BYTES);
        send(msg, platform, "img");
    }

    private static void send(WXMediaMessage msg, int platform, String type) {
        IWXAPI api = WechatManager.getInstance().getApi();
        if (api == null || !api.isWXAppInstalled()) {
            AliLogManager.loge(TAG, "share " + type + " skipped: WeChat not available");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags each request with the share type and the send time in milliseconds.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = platform == PLATFORM_WECHATMOMENTS ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // sendReq only reports whether the request was handed to WeChat, not whether the user
        // completed the share.
        boolean sent = api.sendReq(req);
        AliLogManager.loge(TAG, "share " + type + " sent " + sent);
    }

    private static Bitmap loadBitmap(Context context, String url, int width, int height) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // submit(width, height).get() blocks until Glide delivers a bitmap at that target
            // size. Glide refuses such a blocking call on the main thread, so the sharing methods
            // call it from sExecutor.
            return Glide.with(context.getApplicationContext()).asBitmap().load(url).submit(width, height).get();
        } catch (Exception e) {
            AliLogManager.loge(TAG, "load share image failed " + e);
            return null;
        }
    }

    /**
     * JPEG bytes of the bitmap, lowering quality until they fit in maxBytes; null without bitmap.
     */
    private static byte[] thumbData(Bitmap bitmap, int maxBytes) {
        if (bitmap == null) {
            return null;
        }
        int quality = 90;
        byte[] bytes;
        // Quality starts at 90 and drops by 10 per pass. The loop stops once the JPEG fits or
        // after the pass at 20, so at most eight passes run and the result can still exceed
        // maxBytes.
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            quality -= 10;
        } while (bytes.length > maxBytes && quality > 10);
        return bytes;
    }
}
