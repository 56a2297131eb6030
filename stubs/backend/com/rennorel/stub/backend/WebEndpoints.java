/*
 * Stand-in for the backend's app-update release (not the real service): the update package of a
 * newer app version as an object in the cloud storage stand-in (InfraEndpoints' OSS), and the
 * remote config's update advice (Robust experiment "android_updateAdvice", read by
 * RobustParser.getUpdateAppInfo) that points the app at it. The app reads the advice once per
 * process, so it must be there when the app starts: it is offered only when the system property
 * stub.updateAdvice is "optional" or "forced" (or by offerUpdate before the app reads it); other
 * runs are not interrupted by an update dialog.
 * Schedule enrolment (PlanEndpoints) and the push client id (InfraEndpoints) are served elsewhere.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebEndpoints {

    /** Bucket and key of the update package. */
    public static final String APP_BUCKET = "rennorel-app";
    public static final String APK_KEY = "android/rennorel-2.1.0.apk";
    public static final String EXPERIMENT_APP_UPDATE = "android_updateAdvice";

    public static void register(Backend b) {
        InfraEndpoints.putObject(b, APP_BUCKET, APK_KEY, apk());
        String offer = System.getProperty("stub.updateAdvice", "");
        if ("optional".equals(offer) || "forced".equals(offer)) {
            offerUpdate(b, "forced".equals(offer));
        }
    }

    /** The update package: a small zip (an APK is one) of 64 KiB, so the download reports progress. */
    static byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"com.rennorel.android\" android:versionName=\"2.1.0\"/>"
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] filler = new byte[64 * 1024];
            for (int i = 0; i < filler.length; i++) {
                filler[i] = (byte) (i * 31);
            }
            zip.write(filler);
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Puts the update advice into the remote config: version 2.1.0, forced or not, at the package's URL. */
    public static JsonObject offerUpdate(Backend b, boolean force) {
        JsonObject advice = new JsonObject();
        advice.addProperty("versionCode", 210);
        advice.addProperty("versionName", "2.1.0");
        advice.addProperty("appUrl", InfraEndpoints.objectUrl(b, APP_BUCKET, APK_KEY));
        advice.addProperty("isForceUpdate", force);
        advice.addProperty("updateTitle", "发现新版本 2.1.0");
        advice.addProperty("updateDesc", "1. 新增舞蹈菜单\n2. 修复已知问题");
        b.table("robust").add(EXPERIMENT_APP_UPDATE, advice);
        return advice;
    }

    /** Takes the update advice back. */
    public static void withdrawUpdate(Backend b) {
        b.table("robust").remove(EXPERIMENT_APP_UPDATE);
    }
}
