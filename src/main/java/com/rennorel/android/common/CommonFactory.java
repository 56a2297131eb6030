/*
 * Stateless static helpers for the app: they turn models into image URLs, downloaded-video paths
 * and resource ids, and map a motion's latched type to preset point and rectangle layouts. They
 * also compute scales against a fixed 1920x1080 camera preview, format counts and difficulty or
 * state labels, and pre-sign remote URLs. Most methods return a neutral value (empty string, null
 * or 0) for missing input instead of throwing. Several read the BizApplication singleton for the
 * package name, resources and download directory, so the application must already exist.
 * preSignUrl is the only asynchronous method and reports through a listener.
 */
package com.rennorel.android.common;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Size;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.coach.model.VideoModel;
import com.rennorel.android.biz.course.discipline.CourseConstants;
import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

public class CommonFactory {

    private static final String TAG = CommonFactory.class.getSimpleName();

    /**
     * Reference preview size (width 1920, height 1080) that getCameraScale and getResizeScale
     * divide by; changing it changes every scale they return.
     */
    public static final Size CAMERA_PREVIEW_SIZE = new Size(1920, 1080);

    public static String buildImageUrl(ImageModel imageModel) {
        if (ObjectHelper.isIllegal(imageModel)) {
            // An input that ObjectHelper.isIllegal rejects gives the empty string, not null.
            return "";
        }
        return imageModel.url;
    }

    /**
     * Builds the local download location of a video from two parts: the file name that
     * AnalyzeUtils.analyzeUrl extracts from model.url, appended to the app's download directory. A
     * null model, an empty url or any exception during analysis gives null, and the exception's
     * stack trace is printed.
     */
    public static Uri getUriFromVideoModel(VideoModel model) {
        if (model == null) {
            return null;
        }
        if (TextUtils.isEmpty(model.url)) {
            return null;
        }
        try {
            String filename = AnalyzeUtils.analyzeUrl(model.url).filename;
            return Uri.parse(FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getUriFromVideoModel, but it returns the plain path string instead of a Uri;
     * keep the two in step if the path layout changes.
     */
    public static String getPathFromVideoModel(VideoModel model) {
        if (model == null) {
            return null;
        }
        if (TextUtils.isEmpty(model.url)) {
            return null;
        }
        try {
            String filename = AnalyzeUtils.analyzeUrl(model.url).filename;
            return FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + filename;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Uri getUriFromRaw(int resId) {
        // Resource id 0 never names a resource, so it gives null instead of a URI.
        if (resId == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + BizApplication.getInstance().getPackageName() + "/raw/" + resId);
    }


    public static int getRawId(Context context, String one) {
        LogHelper.i(TAG, "getRawId:" + one);
        // getIdentifier itself returns 0 when nothing matches, so a rejected name and an unknown
        // name look the same to callers.
        if (ObjectHelper.isIllegal(one)) {
            return 0;
        }
        // Android resource names are lowercase, so "Intro" is looked up as "intro".
        one = one.toLowerCase();
        return context.getResources().getIdentifier(one, "raw", context.getPackageName());
    }

    // drawable names are the given name prefixed with "p", dashes turned into underscores
    public static int getDrawableId(Context context, String one) {
        if (ObjectHelper.isIllegal(one)) {
            return 0;
        }
        // Example: "12-A" becomes "p12_a"; a name with no matching drawable returns 0.
        one = "p" + one.replace("-", "_").toLowerCase();
        return context.getResources().getIdentifier(one, "drawable", context.getPackageName());
    }

    public static String base64Encode(String str) {
        if (ObjectHelper.isIllegal(str)) {
            return "";
        }

        // Encodes the platform-default-charset bytes; Base64.DEFAULT wraps long output into lines
        // and appends a trailing newline, so even a short input's result ends with "\n".
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    public static String base64Decode(String str) {
        if (ObjectHelper.isIllegal(str)) {
            return "";
        }
        // Decodes with the same default charset; input that is not valid Base64 makes
        // Base64.decode throw IllegalArgumentException, which reaches the caller.
        return new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
    }

    /**
     * Maps latchedType "301", "302" and "302-2" to their CourseConstants point array; the checks
     * cannot overlap because the strings differ, and a null model or any other type yields null.
     * The constant array itself is returned, not a copy.
     */
    public static PointF[] getPositionPointArray(final MotionModel motionModel) {
        PointF[] result = null;
        if (motionModel == null) {
            return result;
        }
        String latchedType = motionModel.latchedType;
        if ("301".equals(latchedType)) {
            result = CourseConstants.POINT_ARRAY;
        }
        if ("302".equals(latchedType)) {
            result = CourseConstants.POINT_ARRAY_2;
        }
        if ("302-2".equals(latchedType)) {
            result = CourseConstants.POINT_ARRAY_3;
        }
        return result;
    }

    /**
     * Same type mapping as getPositionPointArray, returning the matching CourseConstants
     * rectangle; keep the two type lists identical.
     */
    public static RectF getPositionRect(final MotionModel motionModel) {
        RectF result = null;
        if (motionModel == null) {
            return result;
        }
        String latchedType = motionModel.latchedType;
        if ("301".equals(latchedType)) {
            result = CourseConstants.RECT_F;
        }
        if ("302".equals(latchedType)) {
            result = CourseConstants.RECT_F_2;
        }
        if ("302-2".equals(latchedType)) {
            result = CourseConstants.RECT_F_3;
        }
        return result;
    }

    public static float getCameraScale() {
        int width = CAMERA_PREVIEW_SIZE.getWidth();
        // With the 1920 preview width this is 1920 / 960 = 2.0.
        float scale = width / 960.0f;
        return scale;
    }

    public static float getResizeScale(int videoWidth, int videoHeight) {
        float scale = 1.0f;
        // Returning 1.0 here avoids dividing by a zero height.
        if (videoWidth == 0 || videoHeight == 0) {
            return scale;
        }
        float whRatio = videoWidth * 1.0f / videoHeight;
        // Only exact 16:9 or 9:16 ratios are rescaled: 1280x720 gives 1280 / 1920 ≈ 0.667,
        // 720x1280 gives 720 / 1080 ≈ 0.667, and 1024x768 keeps 1.0.
        if (whRatio == (16.0f / 9.0f)) {
            scale = videoWidth * 1.0f / CAMERA_PREVIEW_SIZE.getWidth();
        } else if (whRatio == (9.0f / 16.0f)) {
            scale = videoWidth * 1.0f / CAMERA_PREVIEW_SIZE.getHeight();
        }
        return scale;
    }

    public static Typeface getCommonTextTypeface(Context context) {
        // The font is loaded from assets on every call, with no caching; createFromAsset throws a
        // RuntimeException if the asset is missing.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "DIN_Alternate_Bold.ttf");
        return typeface;
    }

    // values from 10000 on are shown in units of ten thousand with one decimal
    public static String getConvertTenThousandNumber(int rawNumber) {
        String number = "";
        // Below 10000 the plain digits come back, e.g. 9999 gives "9999"; negative numbers also
        // take this branch.
        if (rawNumber < 10000) {
            number += rawNumber;
            return number;
        }
        // Ceil of rawNumber/1000 divided by 10 gives the value rounded up to one decimal, so 12345
        // becomes 1.3万, 15000 becomes 1.5万 and 19500 becomes 2万.
        float tenThousandNumber = (float) (Math.ceil((float) rawNumber / 1000) / 10.0);
        // A zero tenths digit drops the decimal: for 20000 the value is 2.0, 2.0 * 10 % 10 == 0,
        // so the result is "2万" rather than "2.0万".
        if ((tenThousandNumber * 10) % 10 == 0) {
            number = ((int) tenThousandNumber) + "万";
        } else {
            number = tenThousandNumber + "万";
        }
        return number;
    }

    /**
     * Any failure, such as an unknown id, is logged and gives 0.
     */
    public static int getColor(int id) {
        int color = 0;
        try {
            color = BizApplication.getInstance().getResources().getColor(id);
        } catch (Exception ex) {
            AliLogManager.loge(TAG, ex.getMessage());
        }
        return color;
    }

    /**
     * Looks up through the given context's resources but in the application's package name;
     * failures are logged and give 0.
     */
    public static int getIdentifier(Context context, String name, String defType) {
        int identifier = 0;
        try {
            identifier = context.getResources().getIdentifier(name, defType, BizApplication.getInstance().getApplicationContext().getPackageName());
        } catch (Exception ex) {
            AliLogManager.loge(TAG, ex.getMessage());
        }
        return identifier;
    }

    /**
     * Same lookup as the three-argument overload, resolved in the application's package name.
     */
    public static int getIdentifier(Context context, String name, String defType, String defPackage) {
        int identifier = 0;
        try {
            identifier = context.getResources().getIdentifier(name, defType, BizApplication.getInstance().getApplicationContext().getPackageName());
        } catch (Exception ex) {
            AliLogManager.loge(TAG, ex.getMessage());
        }
        return identifier;
    }

    /**
     * Receives the outcome of preSignUrl: a usable URL or the error that stopped it.
     */
    public interface PreSignUrlListener {
        void onSuccess(String url);

        void onFailure(Throwable error);
    }

    public static void preSignUrl(String url, final PreSignUrlListener preSignUrlListener) {
        // With a null listener nothing happens and no request is sent; url must be non-null, since
        // contains is called on it.
        if (preSignUrlListener == null) {
            return;
        }
        // URLs on the own resource host need no server-side signing
        if (url.contains("resource.fitvision.example")) {
            // This result is delivered synchronously on the caller's thread, with every
            // "fitvision-online." occurrence removed from the URL.
            String proccessUrl = url.replace("fitvision-online.", "");
            preSignUrlListener.onSuccess(proccessUrl);
            return;
        }
        // Sends the common request fields plus urlNotSigned; the signed URL comes back
        // asynchronously in the response's data.url.
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("urlNotSigned", url);
        BizRequest.getInstance().presignUrl(map, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> rootBaseModel) {
                // The do-while(false) lets each failed check break out; any malformed or empty
                // response ends by calling onFailure.
                do {
                    if (ObjectHelper.isIllegal(rootBaseModel) || rootBaseModel.isIllegal()) {
                        break;
                    }
                    if (ObjectHelper.isIllegal(rootBaseModel.data) || rootBaseModel.data.isJsonNull()) {
                        break;
                    }
                    // Gson's getAsJsonObject throws IllegalStateException when data is not a JSON
                    // object.
                    final JsonObject jsonObject = rootBaseModel.data.getAsJsonObject();
                    if (ObjectHelper.isIllegal(jsonObject)) {
                        break;
                    }
                    final JsonElement urlElement = jsonObject.get("url");
                    if (urlElement == null || urlElement.isJsonNull()) {
                        break;
                    }
                    // This local url shadows the method parameter and holds the address returned
                    // by the server.
                    String url = urlElement.getAsString();
                    preSignUrlListener.onSuccess(url);
                    return;
                } while (false);
                preSignUrlListener.onFailure(new IllegalStateException("presignUrl response has no url"));
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "presignUrl onFailure " + t.toString());
                // Transport failures are logged and passed on unchanged to the caller's listener.
                preSignUrlListener.onFailure(t);
            }
        });
    }

    public static int getMBSize(final int byteSize) {
        // Integer division truncates twice: 1,572,864 bytes (1.5 MB) gives 1, and anything under
        // 1,048,576 gives 0.
        return byteSize / 1024 / 1024;
    }

    /**
     * Difficulty 0, 1 and 2 map to Chinese labels; any other value returns the empty string.
     */
    public static String getDifficultyDanceChineseString(final int difficulty) {
        String result = "";
        switch (difficulty) {
            case 0:
                result = "简单";
                break;
            case 1:
                result = "中等";
                break;
            case 2:
                result = "困难";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Same 0–2 scale with English labels; other values give "".
     */
    public static String getDifficultyDanceString(final int difficulty) {
        String result = "";
        switch (difficulty) {
            case 0:
                result = "Easy";
                break;
            case 1:
                result = "Normal";
                break;
            case 2:
                result = "Hard";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * A separate set of labels for 0–2; out-of-range values give "".
     */
    public static String getDifficultyString(final int difficulty) {
        String result = "";
        switch (difficulty) {
            case 0:
                result = "初级";
                break;
            case 1:
                result = "中级";
                break;
            case 2:
                result = "高强度";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Only 1 and 2 have their own labels; 0, negative numbers and all other values get the default
     * label, which is also the starting value.
     */
    public static String getStateString(final int state) {
        String result = "即将上线";
        switch (state) {
            case 1:
                result = "报名中";
                break;
            case 2:
                result = "已报满";
                break;
            default:
                result = "即将上线";
                break;
        }
        return result;
    }

}
