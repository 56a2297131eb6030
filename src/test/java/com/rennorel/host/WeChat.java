/*
 * Plays WeChat's side of the open SDK inside a Robolectric test. install() must run first: it
 * registers WeChat's package, signature and entry screens with the shadow package manager, so the
 * app's SDK calls can reach it. Each intent the app sends toward WeChat is handed to receive(),
 * which reads the command type from the extras and rebuilds the request with the SDK's own model
 * classes. It then prints one line and fills an answer bundle, which send() delivers back through
 * MMessageActV2 under WeChat's package name. Only share and pay requests get an answer; mApp and
 * mOut, fixed at construction, are the only state.
 */
package com.rennorel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;

/**
 * Stand-in for WeChat, another app on the host's phone (package com.tencent.mm), as the browser and the camera are:
 * installed so that the real open SDK finds it (WeChat's signature as the SDK checks it, an SDK level and a pay entry
 * in its meta-data). It takes what the app sends through the SDK's channel (MMessageActV2), prints it as read from
 * the SDK's own bundle, and answers through the same channel to the app's .wxapi entries: a share is sent (ERR_OK),
 * a pay is cancelled by the user (ERR_USER_CANCEL): it never pays.
 */
public class WeChat {

    /**
     * Taken from the SDK's own constant, so the installed package is always the one the channel
     * addresses.
     */
    static final String PACKAGE = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
    /**
     * The same name goes into the meta-data and is registered as an activity below; the two must
     * stay equal, or the declared entry would not resolve.
     */
    private static final String PAY_ENTRY = "com.tencent.mm.plugin.base.stub.WXPayEntryActivity";

    private final Application mApp;
    private final PrintStream mOut;

    WeChat(Application app, PrintStream out) {
        mApp = app;
        mOut = out;
    }

    /** Installs WeChat on the phone: its package, signature, meta-data and the two screens the SDK sends to. */
    void install() {
        // Read by reflection from the SDK class at run time, so the installed signature is always
        // the SDK's own constant rather than a copy that could drift.
        Class<?> check = ReflectionHelpers.loadClass(WeChat.class.getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm");
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(check, "WX_APP_SIGNATURE"))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // Build.SDK_INT is the level of the SDK on the test's classpath, so the installed WeChat
        // always reports exactly that level.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        // installPackage only records the package; the two addActivityIfNotPresent calls add the
        // components, so that intents naming them resolve.
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, MMessageActV2.MM_MSG_ENTRY_CLASS_NAME));
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, PAY_ENTRY));
    }

    /** WeChat's screen gets what the app sent; true if it answers (to the app's .wxapi entry, opened over the app). */
    boolean receive(Intent intent) {
        // Assumes the intent carries extras: getExtras() returning null would make the next line
        // throw NullPointerException.
        Bundle sent = intent.getExtras();
        int type = sent.getInt("_wxapi_command_type");
        String app = sent.getString("_mmessage_appPackage");
        Bundle answer = new Bundle();
        // Stays null for a share, so send() targets the default entry; only the pay branch names
        // an explicit class.
        String entry = null;
        String appId; // of the sender, as the request names it
        if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent);
            appId = Uri.parse(sent.getString("_mmessage_content")).getQueryParameter("appid");
            WXMediaMessage msg = req.message;
            StringBuilder what = new StringBuilder("[wechat] share to ")
                    .append(req.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments: " : "chat: ");
            // Checked in this order; any other media object falls through and is printed only by
            // its getType() number.
            if (msg.mediaObject instanceof WXMiniProgramObject) {
                WXMiniProgramObject mini = (WXMiniProgramObject) msg.mediaObject;
                what.append("mini program ").append(mini.userName).append(" path ").append(mini.path);
            } else if (msg.mediaObject instanceof WXWebpageObject) {
                what.append("web page ").append(((WXWebpageObject) msg.mediaObject).webpageUrl);
            } else if (msg.mediaObject instanceof WXImageObject) {
                byte[] image = ((WXImageObject) msg.mediaObject).imageData;
                // A missing image or thumb prints as 0 bytes instead of throwing.
                what.append("image ").append(image == null ? 0 : image.length).append(" bytes");
            } else {
                what.append("message type ").append(msg.getType());
            }
            // A null title or description is left out of the line entirely, not printed as "null".
            what.append(msg.title == null ? "" : ", title \"" + msg.title + "\"")
                    .append(msg.description == null ? "" : ", description \"" + msg.description + "\"");
            mOut.println(what.append(", thumb ").append(msg.thumbData == null ? 0 : msg.thumbData.length).append(" bytes; sent"));
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            // The answer echoes the request's transaction unchanged.
            resp.transaction = req.transaction;
            resp.toBundle(answer);
        } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayReq req = new PayReq();
            // PayReq is filled by fromBundle on an empty instance, unlike SendMessageToWX.Req,
            // which takes the bundle in its constructor.
            req.fromBundle(sent);
            appId = req.appId;
            mOut.println("[wechat] pay: partner " + req.partnerId + ", prepay id " + req.prepayId + ", sign " + req.sign
                    + "; the user cancels");
            PayResp resp = new PayResp();
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            resp.prepayId = req.prepayId;
            resp.transaction = req.transaction;
            resp.toBundle(answer);
            // Built from the sender's package. For example, the package "p" gives
            // "p.wxapi.WXPayEntryActivity".
            entry = app + ".wxapi.WXPayEntryActivity";
        } else {
            // Any other command type gets no answer: nothing is sent and receive() reports false.
            mOut.println("[wechat] gets request type " + type + ": no answer");
            return false;
        }
        return send(app, entry, "weixin://sendresp?appid=" + appId, answer);
    }

    /**
     * Sends to the app as WeChat does, through the SDK's own channel (MMessageActV2: the content, WeChat's package and
     * their checksum) with WeChat's token, to its entry (null: .wxapi.WXEntryActivity).
     */
    boolean send(String app, String entry, String content, Bundle bundle) {
        // Written into the caller's bundle, so the answer built in receive() carries the token
        // along with the response fields.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app;
        args.targetClassName = entry;
        args.content = content;
        args.bundle = bundle;
        args.launchMode = 1; // a plain startActivity (2: through a PendingIntent)
        // Only getPackageName is overridden. MMessageActV2.send therefore sees WeChat's package as
        // the sender, while everything else, such as starting the activity, goes through mApp.
        ContextWrapper weChat = new ContextWrapper(mApp) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        // A false result from the channel is printed and passed back, so receive()'s result is
        // false whenever the answer was not delivered.
        if (!MMessageActV2.send(weChat, args)) {
            mOut.println("[wechat] could not send to the app");
            return false;
        }
        return true;
    }
}
