/*
 * Opens the animation json from a file path and registers a delegate that decodes each image asset
 * from the images folder by its file name. It then parses the json asynchronously and, once
 * parsing succeeds, sets the composition and starts playback.
 */
package com.rennorel.android.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a Lottie animation from files on the phone: the json file and its images folder.
 */
public class LottieManager {

    private static final String TAG = "LottieManager";

    public static void loadLottie(final LottieAnimationView view, final String imagesDir, final String dataPath) {
        // Does nothing when the view is null or the json path is null, empty or missing.
        if (view == null || FileManager.illegal(dataPath)) {
            return;
        }
        FileInputStream in;
        try {
            in = new FileInputStream(new File(dataPath));
        } catch (IOException e) {
            LogHelper.e(TAG, "loadLottie " + e.getMessage());
            return;
        }
        // Set before parsing starts, so the delegate is in place whenever the view asks for an
        // image.
        view.setImageAssetDelegate(new ImageAssetDelegate() {
            @Override
            public Bitmap fetchBitmap(LottieImageAsset asset) {
                return BitmapFactory.decodeFile(imagesDir + File.separator + asset.getFileName());
            }
        });
        // dataPath doubles as Lottie's cache key, so a second call with the same path may reuse
        // the parsed composition.
        LottieCompositionFactory.fromJsonInputStream(in, dataPath).addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                view.setComposition(composition);
                view.playAnimation();
            }
        });
    }
}
