/*
 * Static entry points that pick a Glide RequestManager for a Context or a Fragment and load into
 * an ImageView, with an optional placeholder, fit-center, circle crop, blur or cache bypass. Every
 * call first goes through a private with(), which returns null for a finishing or destroyed
 * Activity or for a detached Fragment. In that case the load is silently dropped. Listeners report
 * only success; failures are logged.
 */
package com.rennorel.android.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Image loading through Glide.
 */
public class ImageManager {

    private static final String TAG = "ImageManager";

    /**
     * Called once the drawable is ready; nothing is called on failure.
     */
    public interface onLoadListener {
        void onReady();
    }

    public interface DownloadOnlyListener {
        void onResourceReady(@NonNull File resource);
    }

    public static void load(Context context, String url, ImageView imageView) {
        RequestManager rm = with(context);
        if (rm != null) {
            rm.load(url).into(imageView);
        }
    }

    public static void load(Context context, String url, ImageView imageView, int placeholder) {
        // Same as loadPlaceHolder: the placeholder shows while loading and also stands in for a
        // failed load.
        loadPlaceHolder(context, url, imageView, placeholder);
    }

    public static void load(Context context, String url, ImageView imageView, final onLoadListener listener) {
        RequestManager rm = with(context);
        if (rm == null) {
            return;
        }
        rm.load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                LogHelper.e(TAG, "load failed " + model + " " + (e == null ? "" : e.getMessage()));
                // Returning false lets Glide still apply its usual failure handling to the target;
                // this callback only logs.
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                if (listener != null) {
                    listener.onReady();
                }
                // Returning false lets Glide set the drawable on the ImageView as usual; returning
                // true would leave that to the listener.
                return false;
            }
        }).into(imageView);
    }

    /**
     * Binding to the Fragment ties the request to its lifecycle, so Glide pauses it on stop and
     * clears it when the fragment is destroyed.
     */
    public static void load(Fragment fragment, String url, ImageView imageView) {
        RequestManager rm = with(fragment);
        if (rm != null) {
            rm.load(url).into(imageView);
        }
    }

    public static void load(Fragment fragment, String url, ImageView imageView, int placeholder) {
        RequestManager rm = with(fragment);
        if (rm != null) {
            rm.load(url).apply(RequestOptions.placeholderOf(placeholder).error(placeholder)).into(imageView);
        }
    }

    public static void loadPlaceHolder(Context context, String url, ImageView imageView, int placeholder) {
        RequestManager rm = with(context);
        if (rm != null) {
            rm.load(url).apply(RequestOptions.placeholderOf(placeholder).error(placeholder)).into(imageView);
        }
    }

    public static void loadFitCenter(Context context, String url, ImageView imageView) {
        RequestManager rm = with(context);
        if (rm != null) {
            rm.load(url).fitCenter().into(imageView);
        }
    }

    public static void loadFitCenter(Fragment fragment, String url, ImageView imageView) {
        RequestManager rm = with(fragment);
        if (rm != null) {
            rm.load(url).fitCenter().into(imageView);
        }
    }

    public static void loadCircle(Context context, String url, ImageView imageView, int placeholder) {
        RequestManager rm = with(context);
        if (rm != null) {
            // The circle crop applies to the loaded image only, not to the placeholder or the
            // error image.
            rm.load(url).apply(RequestOptions.circleCropTransform().placeholder(placeholder).error(placeholder)).into(imageView);
        }
    }

    public static void loadBlur(Context context, String url, ImageView imageView) {
        RequestManager rm = with(context);
        if (rm != null) {
            // Since every BlurTransformation compares equal, Glide can reuse cached blurred
            // results across calls for the same URL.
            rm.load(url).apply(RequestOptions.bitmapTransform(new BlurTransformation())).into(imageView);
        }
    }

    public static void loadBlur(Context context, String url, ImageView imageView, int placeholder) {
        RequestManager rm = with(context);
        if (rm != null) {
            rm.load(url).apply(RequestOptions.bitmapTransform(new BlurTransformation()).placeholder(placeholder).error(placeholder)).into(imageView);
        }
    }

    public static void loadBlur(Context context, int resId, ImageView imageView) {
        RequestManager rm = with(context);
        if (rm != null) {
            rm.load(resId).apply(RequestOptions.bitmapTransform(new BlurTransformation())).into(imageView);
        }
    }

    public static void loadFile(Context context, String path, ImageView imageView) {
        if (path == null) {
            return;
        }
        // A null path starts no load, so the view keeps whatever it showed before.
        loadFile(context, new File(path), imageView);
    }

    public static void loadFile(Context context, File file, ImageView imageView) {
        RequestManager rm = with(context);
        if (rm != null) {
            // A local file is often rewritten under the same name (avatar, cover), so skip caches.
            rm.load(file).apply(RequestOptions.skipMemoryCacheOf(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).into(imageView);
        }
    }

    /**
     * Downloads the image into Glide's disk cache and hands back the file.
     */
    public static void downloadOnly(Context context, String url, final DownloadOnlyListener listener) {
        RequestManager rm = with(context);
        if (rm == null) {
            return;
        }
        // downloadOnly yields the cached source File rather than a decoded image, and Glide
        // delivers it to the target on the main thread.
        RequestBuilder<File> builder = rm.downloadOnly().load(url);
        // The default CustomTarget asks for the original size; a failed download calls nothing on
        // the listener.
        builder.into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                if (listener != null) {
                    listener.onResourceReady(resource);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    @Nullable
    private static RequestManager with(Context context) {
        if (context == null) {
            return null;
        }
        // Glide.with fails for a destroyed Activity, so a late call after the screen has closed
        // loads nothing instead of crashing.
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return null;
        }
        // A non-Activity context such as the Application binds the request to the application
        // lifecycle, so closing a screen does not cancel it.
        return Glide.with(context);
    }

    @Nullable
    private static RequestManager with(Fragment fragment) {
        // getContext is null before attach and after detach, and isAdded is also false once the
        // fragment has been removed.
        if (fragment == null || fragment.getContext() == null || !fragment.isAdded()) {
            return null;
        }
        return Glide.with(fragment);
    }

    /**
     * Blur by scaling the picture down to an eighth and back up with filtering.
     */
    private static class BlurTransformation extends BitmapTransformation {
        private static final String ID = "com.rennorel.android.core.ImageManager.BlurTransformation";
        private static final int SAMPLING = 8;

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // The image is divided by 8 and then halved, so a 1080x720 image becomes 135x90, then
            // 67x45, and is stretched back to 1080x720; filtering on the way up produces the blur.
            // max(1, ...) keeps tiny images from scaling to zero, which createScaledBitmap
            // rejects.
            int w = Math.max(1, toTransform.getWidth() / SAMPLING);
            int h = Math.max(1, toTransform.getHeight() / SAMPLING);
            Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true);
            small = Bitmap.createScaledBitmap(small, Math.max(1, w / 2), Math.max(1, h / 2), true);
            // The result keeps the source size and ignores outWidth and outHeight; the ImageView's
            // scale type fits it.
            return Bitmap.createScaledBitmap(small, toTransform.getWidth(), toTransform.getHeight(), true);
        }

        @Override
        public boolean equals(Object o) {
            // All instances are equal because the transform has no parameters. equals, hashCode
            // and updateDiskCacheKey must agree so that Glide's memory and disk caches find
            // earlier blurred results.
            return o instanceof BlurTransformation;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        }
    }
}
