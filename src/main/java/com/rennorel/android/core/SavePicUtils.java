/*
 * Turns pictures from base64 text, a URL or a laid-out view into bitmaps, and saves bitmaps to the
 * device gallery. saveImageToGallery is the core: it first writes a JPEG into the app's pictures
 * folder, then adds a row to the media store and asks the media scanner to scan the file. On
 * Android 10 and later it writes the bytes again through the row's uri. saveH5Image loads a URL
 * through Glide and reports the save result to a listener, counting both positive result codes as
 * success.
 */
package com.rennorel.android.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SavePicUtils {

    private static final String TAG = "SavePicUtils";

    /** The picture could not be written. */
    public static final int SAVE_FAILED = -1;
    /** The picture was written to a file, but the gallery did not take it. */
    public static final int SAVE_FILE_ONLY = 1;
    /** The picture was written and added to the gallery. */
    public static final int SAVE_SUCCESS = 2;

    public interface OnImageSaveListener {
        void onSuccess();

        void onFailed();
    }

    /**
     * Decodes base64 picture data, with or without a "data:image/...;base64," prefix.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        if (base64Data == null) {
            return null;
        }
        String data = base64Data;
        // Everything up to and including "base64," is dropped, so "...;base64,XYZ" leaves "XYZ";
        // plain base64 passes through unchanged.
        int comma = data.indexOf("base64,");
        if (comma >= 0) {
            data = data.substring(comma + "base64,".length());
        }
        try {
            // Bad base64 throws IllegalArgumentException, which is caught below; bytes that are
            // not an image make decodeByteArray return null.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            LogHelper.e(TAG, "base64ToBitmap " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG into the app's pictures folder and adds it to the gallery.
     * Returns SAVE_SUCCESS (2), SAVE_FILE_ONLY (1) or SAVE_FAILED (-1).
     */
    public static int saveImageToGallery(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return SAVE_FAILED;
        }
        File dir = new File(FileManager.getExternalFilesDir(context, "pictures"));
        // A millisecond timestamp in the name keeps saves made at different moments from
        // overwriting each other.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // 100 is the highest JPEG quality; a false result means nothing usable was written.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                return SAVE_FAILED;
            }
        } catch (IOException e) {
            LogHelper.e(TAG, "saveImageToGallery " + e.getMessage());
            return SAVE_FAILED;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // From Android 10 the gallery takes no file path: it is given the picture's bytes
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (!scoped) {
                // Before Android 10 the new row points at the file just written.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            }
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // On Android 10 and later the new row stays empty until the bitmap is compressed into
            // its output stream.
            if (uri != null && scoped) {
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            // The scan request is sent for the app's own file whether or not the row was inserted.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // A null uri still leaves the file on disk, so the result is SAVE_FILE_ONLY rather
            // than SAVE_FAILED.
            return uri != null ? SAVE_SUCCESS : SAVE_FILE_ONLY;
        } catch (Exception e) {
            LogHelper.e(TAG, "saveImageToGallery insert " + e.getMessage());
            // The file was already written by this point, so a failure here still counts as a
            // file-only save.
            return SAVE_FILE_ONLY;
        }
    }

    /**
     * Fetches the picture an H5 page names and saves it to the gallery.
     */
    public static void saveH5Image(final Context context, String url, final OnImageSaveListener listener) {
        if (context == null || url == null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        // Loading through the application context keeps the request from being tied to the
        // caller's lifecycle.
        Glide.with(context.getApplicationContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Greater than 0 counts both SAVE_FILE_ONLY and SAVE_SUCCESS as success.
                boolean ok = saveImageToGallery(context, resource) > 0;
                if (listener != null) {
                    if (ok) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed();
                    }
                }
            }

            @Override
            public void onLoadFailed(@Nullable android.graphics.drawable.Drawable errorDrawable) {
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onLoadCleared(@Nullable android.graphics.drawable.Drawable placeholder) {
            }
        });
    }

    /**
     * Lays the view out at widthDp x heightDp and draws it into a bitmap of that size in px.
     */
    public static Bitmap layout2Bitmap(Context context, View view, int widthDp, int heightDp) {
        int width = DisplayUtils.dp2px(context, widthDp);
        int height = DisplayUtils.dp2px(context, heightDp);
        // EXACTLY forces the measured size to the given px, whatever the view's own layout params
        // ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // At least 1 px on each side, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
