/*
 * Sizes video surfaces and their FrameLayout containers to 16:9 boxes. The sizes come from the
 * screen size, the motion orientation and, where available, the downloaded video's own dimensions
 * read through MediaMetadataRetriever. The view is then translated so its overflow is split evenly
 * or shifted by a given offset. The public resize methods compute container and content sizes and
 * pass them to one of two setVideoDisplayArea overloads, which both use resizeView. Other static
 * helpers restyle a title bar as a NestedScrollView scrolls, play a three-phase text animation,
 * desaturate images, and build solid and gradient drawables, including a progress fill anchored at
 * the bottom. Context comes from BizApplication.getInstance() throughout.
 */
package com.rennorel.android.common;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.coach.model.VideoModel;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.view.TitleBarView;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;

/**
 * UI polyfill
 */
public class ViewHelper {
    /**
     * Log tag shared by every LogHelper call in this class.
     */
    private static final String TAG = ViewHelper.class.getSimpleName();
    /**
     * One typeface is loaded from the app assets when the class is first initialised and reused by
     * setTextFontType for every TextView, so the font file is read only once.
     */
    private static final Typeface TYPEFACE = Typeface.createFromAsset(BizApplication.getInstance()
            .getAssets(), "DIN_Alternate_Bold.ttf");

    // ----------------动态调整渲染的View大小---------------
    public static void resize2BestViewIn916(View view) {
        // Sizes one view to a 16:9 box from the current configuration orientation. In portrait it
        // keeps the screen width and sets height to width*16/9, so 1080 gives 1920. Otherwise it
        // keeps the screen height and sets width to height*16/9. Integer division truncates, so
        // 1000 gives 1777.
        if (view == null) {
            return;
        }
        int width = 0;
        int height = 0;
        int orientation = BizApplication.getInstance().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            LogHelper.i(TAG, "resize2BestViewIn916 ORIENTATION_PORTRAIT");
            width = ScreenUtils.getScreenWidth(BizApplication.getInstance());
            height = (width * 16) / 9;
        } else {
            height = ScreenUtils.getScreenHeight(BizApplication.getInstance());
            width = (height * 16) / 9;
        }

        // A zero screen dimension would give a zero-sized view, so the layout params are left
        // untouched in that case.
        if (width == 0 || height == 0) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Ignores the configuration and uses the flag instead. Portrait takes the short screen side as
     * width, landscape takes the long side, and the other side is recomputed at 16:9 with
     * rounding. A 1080x2340 screen gives 1080x1920 in portrait and 1920x1080 in landscape.
     */
    public static void resize2BestViewIn916(View view, boolean isMotionPortrait) {
        if (view == null) {
            return;
        }
        int screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());
        int screenHeight = ScreenUtils.getScreenHeight(BizApplication.getInstance());
        int width;
        if (isMotionPortrait) {
            width = Math.min(screenWidth, screenHeight);
        } else {
            width = Math.max(screenWidth, screenHeight);
        }
        int height;
        if (isMotionPortrait) {
            height = Math.max(screenWidth, screenHeight);
        } else {
            height = Math.min(screenWidth, screenHeight);
        }

        if (isMotionPortrait) {
            height = Math.round((width * 16) / (float) 9);
        } else {
            width = Math.round((height * 16) / (float) 9);
        }
        if (width == 0 || height == 0) {
            return;
        }
        resizeView(view, width, height);
    }

    /**
     * Sizes a container and its video view to fill the screen. For portrait motion with a
     * wider-than-tall video, it turns offsetY into a horizontal shift scaled by videoW/1920. The
     * download path is built only when a video model and a parseable URL exist.
     */
    public static void resize2BestViewFullScreen(FrameLayout frameLayout, View view, VideoModel
            videoModel, boolean isMotionPortrait, int offsetY) {
        if (frameLayout == null || view == null) {
            return;
        }
        // Stays empty when there is no video model or its URL does not parse; the size lookup
        // below then runs on this empty path.
        String filePath = "";
        if (videoModel != null) {
            CloudBasisModel cloudBasisModel = AnalyzeUtils.analyzeUrl(videoModel.url);
            if (cloudBasisModel != null) {
                String fileName = cloudBasisModel.filename;
                filePath = FileManager.getDownloadPath(BizApplication.getInstance()) + File
                        .separator +
                        fileName;
            }
        }
        int[] accurateScreenDpi = ScreenUtils.getAccurateScreenDpi(BizApplication.getInstance());

        int screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());
        int screenHeight = ScreenUtils.getScreenHeight(BizApplication.getInstance());
        // When the precise screen size is available, each dimension becomes the larger of the
        // precise and the reported value. getAccurateScreenDpi is queried again for each element.
        if (accurateScreenDpi.length == 2) {
            screenWidth = Math.max(ScreenUtils.getAccurateScreenDpi(BizApplication.getInstance
                    ())[0], screenWidth);
            screenHeight = Math.max(ScreenUtils.getAccurateScreenDpi(BizApplication.getInstance
                    ())[1], screenHeight);
        }

        int containerWidth = 0;
        int containerHeight = 0;
        // Portrait motion takes the short side as width and the long side as height; landscape
        // swaps them.
        if (isMotionPortrait) {
            containerWidth = Math.min(screenWidth, screenHeight);
        } else {
            containerWidth = Math.max(screenWidth, screenHeight);
        }
        if (isMotionPortrait) {
            containerHeight = Math.max(screenWidth, screenHeight);
        } else {
            containerHeight = Math.min(screenWidth, screenHeight);
        }

        // Only landscape is forced to 16:9 here. In portrait the container keeps the full screen
        // height: 1080x2340 stays 1080x2340, while landscape becomes 1920x1080.
        if (!isMotionPortrait) {
            containerWidth = Math.round((containerHeight * 16) / (float) 9);
        }

        if (containerWidth == 0 || containerHeight == 0) {
            return;
        }

        int videoW = containerWidth;
        int videoH = containerHeight;

        // Yields the file's width and height, or 1920x1080 when the metadata cannot be read.
        int[] size = getVideoSize(filePath);
        // A wide video in portrait motion keeps the container height and widens to 16:9. offsetY
        // is rescaled to that width, plus half the gap between the 9:16 width of the video height
        // and the container width. Example with a 1080x2340 container and offsetY 480: videoW =
        // 4160, ratio = round(480/1920*4160) = 1040, offsetY = 1040 + (1316 - 1080)/2 = 1158.
        if (isMotionPortrait && size[0] > size[1]) {
            videoW = Math.round((videoH * 16) / (float) 9);
            int ratio = Math.round((float) offsetY / 1920f * videoW);
            offsetY = ratio + (Math.round(videoH * 9 / (float) 16) - containerWidth) / 2;
        }

        // Calls the overload that applies a positive offsetY as a leftward translation.
        setVideoDisplayArea(frameLayout, view, isMotionPortrait, containerWidth, containerHeight,
                videoW, videoH, offsetY);
    }

    /**
     * Like the full-screen variant, but fits both orientations to 16:9 and needs a parseable video
     * URL. It returns without resizing anything when the layout, view, model, URL or parsed result
     * is missing.
     */
    public static void resize2BestViewIn916(FrameLayout frameLayout, View view, VideoModel
            videoModel, boolean isMotionPortrait) {
        if (frameLayout == null || view == null || videoModel == null || TextUtils.isEmpty
                (videoModel
                        .url) ||
                AnalyzeUtils.analyzeUrl(videoModel.url) == null) {
            return;
        }
        CloudBasisModel cloudBasisModel = AnalyzeUtils.analyzeUrl(videoModel.url);
        if (cloudBasisModel == null) {
            return;
        }

        String fileName = cloudBasisModel.filename;
        String filePath = FileManager.getDownloadPath(BizApplication.getInstance()) + File
                .separator + fileName;

        int screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());
        int screenHeight = ScreenUtils.getScreenHeight(BizApplication.getInstance());
        int containerWidth;
        if (isMotionPortrait) {
            containerWidth = Math.min(screenWidth, screenHeight);
        } else {
            containerWidth = Math.max(screenWidth, screenHeight);
        }
        int containerHeight;
        if (isMotionPortrait) {
            containerHeight = Math.max(screenWidth, screenHeight);
        } else {
            containerHeight = Math.min(screenWidth, screenHeight);
        }

        // Both orientations are fitted to 16:9 from the short side: a 1080x2340 screen gives
        // 1080x1920 for portrait and 1920x1080 for landscape.
        if (isMotionPortrait) {
            containerHeight = Math.round((containerWidth * 16) / (float) 9);
        } else {
            containerWidth = Math.round((containerHeight * 16) / (float) 9);
        }

        if (containerWidth == 0 || containerHeight == 0) {
            return;
        }

        int videoW = containerWidth;
        int videoH = containerHeight;

        int[] size = getVideoSize(filePath);
        // A wide video in portrait keeps the container height and widens to 16:9. For example, a
        // height of 1920 gives round(3413.33) = 3413. setVideoDisplayArea then centers it with
        // translationX -(3413 - 1080)/2 = -1166.5.
        if (isMotionPortrait && size[0] > size[1]) {
            videoW = Math.round((containerHeight * 16) / (float) 9);
        }

        setVideoDisplayArea(frameLayout, view, isMotionPortrait, containerWidth, containerHeight,
                videoW, videoH);
    }

    /**
     * Convenience entry that always sizes for landscape motion.
     */
    public static void resize2BestLandscapeFullScreen(FrameLayout frameLayout, View view) {
        boolean isMotionPortrait = false;
        resize2BestFullScreen(isMotionPortrait, frameLayout, view);
    }

    /**
     * Fills the screen with the container and fits the video to 16:9 along the long side, so it
     * overflows and is centered on the other axis. On devices that ScreenUtils reports as
     * all-screen, the status bar height is first subtracted from the long side.
     */
    public static void resize2BestFullScreen(boolean isMotionPortrait, FrameLayout frameLayout,
                                             View view) {
        int rawScreenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());
        int rawScreenHeight = ScreenUtils.getScreenHeight(BizApplication.getInstance());

        int screenWidth;
        if (isMotionPortrait) {
            screenWidth = Math.min(rawScreenWidth, rawScreenHeight);
        } else {
            screenWidth = Math.max(rawScreenWidth, rawScreenHeight);
        }
        int screenHeight;
        if (isMotionPortrait) {
            screenHeight = Math.max(rawScreenWidth, rawScreenHeight);
        } else {
            screenHeight = Math.min(rawScreenWidth, rawScreenHeight);
        }

        int statusBarHeight = ScreenUtils.getStatusHeight(BizApplication.getInstance());
        LogHelper.i(TAG, "isMotionPortrait : " + isMotionPortrait + " screenWidth : " + screenWidth + " screenHeight : " + screenHeight +
                " statusBarHeight : " + statusBarHeight);


        int realScreenWidth = 0;
        int realScreenHeight = 0;
        int[] accurateScreenDpi = ScreenUtils.getAccurateScreenDpi(BizApplication.getInstance());
        if (accurateScreenDpi.length == 2) {
            realScreenWidth = ScreenUtils.getAccurateScreenDpi(BizApplication.getInstance
                    ())[0];
            realScreenHeight = ScreenUtils.getAccurateScreenDpi(BizApplication.getInstance
                    ())[1];
            LogHelper.i(TAG, "realScreenWidth : " + realScreenWidth + " realScreenHeight : " + realScreenHeight);
        }

        // Precise sizes stay 0 when unavailable, in which case the orientation-adjusted reported
        // sizes are kept.
        screenWidth = (realScreenWidth > screenWidth) ? realScreenWidth : screenWidth;
        screenHeight = (realScreenHeight > screenHeight) ? realScreenHeight : screenHeight;


        if (ScreenUtils.isAllScreenDevice(BizApplication.getInstance())) {
            if (isMotionPortrait) {
                screenHeight -= statusBarHeight;
            } else {
                screenWidth -= statusBarHeight;
            }
        }

        int containerWidth;
        int containerHeight;
        int videoWidth;
        int videoHeight;
        // Landscape example on a 2340x1080 all-screen device with an 80-pixel status bar: the
        // container is 2260x1080 and the video 2260 x round(1271.25) = 1271. That overflows by 191
        // and is centered with translationY -95.5. Portrait mirrors this, deriving video width
        // from height at 9:16.
        if (isMotionPortrait) {
            containerWidth = screenWidth;
            containerHeight = screenHeight;
            videoWidth = Math.round((screenHeight * 9) / (float) 16);
            videoHeight = screenHeight;
        } else {
            containerWidth = screenWidth;
            containerHeight = screenHeight;
            videoWidth = screenWidth;
            videoHeight = Math.round((screenWidth * 9) / (float) 16);
        }
        setVideoDisplayArea(frameLayout, view, isMotionPortrait, containerWidth, containerHeight,
                videoWidth, videoHeight);
    }

    /**
     * Sizes the container, sets the content view's size and clip gravity, then translates the
     * content to place its overflow. Landscape always centers vertically by half the overflow.
     * Portrait applies a positive offsetY as a leftward translationX and otherwise centers
     * horizontally. The content view must already carry FrameLayout.LayoutParams, or the cast
     * throws.
     */
    private static void setVideoDisplayArea(FrameLayout frameLayout, View textureView,
                                            boolean isMotionPortrait, int containerWidth, int
                                                    containerHeight, int contentWidth, int
                                                    contentHeight, int
                                                    offsetY) {
        resizeView(frameLayout, containerWidth, containerHeight);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView
                .getLayoutParams();
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        // Clip gravity is horizontal for portrait and vertical for landscape; where the overflow
        // sits is set by the translations below.
        layoutParams.gravity = isMotionPortrait ? Gravity.CLIP_HORIZONTAL : Gravity.CLIP_VERTICAL;
        textureView.setLayoutParams(layoutParams);
        LogHelper.i(TAG, "contentHeight : " + contentHeight + " containerHeight : " + containerHeight
                + " contentWidth : " + contentWidth + " containerWidth : " + containerWidth);
        // When content exactly fills the container, any translation set earlier is cleared and no
        // new one is applied.
        if (containerWidth == contentWidth && containerHeight == contentHeight) {
            textureView.setTranslationX(0);
            textureView.setTranslationY(0);
            return;
        }
        float transY;
        float transX;
        // Overflow of content beyond the container on each axis, positive when the content is
        // larger.
        transY = contentHeight - containerHeight;
        transX = contentWidth - containerWidth;

        if (isMotionPortrait) {
            // A positive offsetY replaces centering outright; for example, 1158 moves the view
            // 1158 pixels left.
            if (offsetY > 0) {
                textureView.setTranslationX(-offsetY);
            } else {
                textureView.setTranslationX(-transX / 2);
            }
            LogHelper.i(TAG, "transX : " + transX);
        } else {
            // Shifting up by half the overflow cuts equal amounts from top and bottom; a 1271-tall
            // video in a 1080 container gives -95.5.
            transY = -transY / 2;
            textureView.setTranslationY(transY);
            LogHelper.i(TAG, "transY : " + transY);
        }
    }

    /**
     * Same sizing and exact-fit reset as the overload above, but portrait always centers
     * horizontally by half the overflow and takes no caller offset.
     */
    private static void setVideoDisplayArea(FrameLayout frameLayout, View textureView,
                                            boolean isMotionPortrait, int containerWidth, int
                                                    containerHeight, int contentWidth, int
                                                    contentHeight) {
        resizeView(frameLayout, containerWidth, containerHeight);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView
                .getLayoutParams();
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        layoutParams.gravity = isMotionPortrait ? Gravity.CLIP_HORIZONTAL : Gravity.CLIP_VERTICAL;
        textureView.setLayoutParams(layoutParams);
        LogHelper.i(TAG, "contentHeight : " + contentHeight + " containerHeight : " + containerHeight
                + " contentWidth : " + contentWidth + " containerWidth : " + containerWidth);
        if (containerWidth == contentWidth && containerHeight == contentHeight) {
            textureView.setTranslationX(0);
            textureView.setTranslationY(0);
            return;
        }
        float transY;
        float transX;
        transY = contentHeight - containerHeight;
        transX = contentWidth - containerWidth;

        if (isMotionPortrait) {
            textureView.setTranslationX(-transX / 2);
            LogHelper.i(TAG, "transX : " + transX);
        } else {
            transY = -transY / 2;
            textureView.setTranslationY(transY);
            LogHelper.i(TAG, "transY : " + transY);
        }
    }

    /**
     * Writes the size into the view's existing layout params and reassigns them so a new layout
     * pass is requested. The view must already have layout params.
     */
    private static void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Applies the shared asset typeface; textView must be non-null.
     */
    public static void setTextFontType(TextView textView) {
        textView.setTypeface(TYPEFACE);
    }

    /**
     * Reads the video's pixel width and height from file metadata. The result stays {1920, 1080}
     * when either value is missing or any step throws. Both strings are parsed before either slot
     * is written, so a bad number leaves both defaults intact.
     */
    public static int[] getVideoSize(String filePath) {
        MediaMetadataRetriever mmr = null;
        int[] size = {1920, 1080};
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(filePath);
            String videoWidthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeightStr = mmr.extractMetadata(MediaMetadataRetriever
                    .METADATA_KEY_VIDEO_HEIGHT);
            if (TextUtils.isEmpty(videoHeightStr) || TextUtils.isEmpty(videoWidthStr)) {
                return size;
            }
            int videoW = Integer.parseInt(videoWidthStr);
            int videoH = Integer.parseInt(videoHeightStr);
            size[0] = videoW;
            size[1] = videoH;
        } catch (Exception e) {
            LogHelper.i(TAG, e.toString());
            return size;
        }
        return size;
    }

    /**
     * Installs a scroll listener that restyles the title bar from scrollY and three values:
     * tvNameMarginTop (T), nameMarginTitle (N) and titleHeight (H). It replaces any listener
     * already on the scroll view, and does nothing unless params, its scroll view and its title
     * bar are present.
     */
    public static void titleBarHideShow(final TitleBarView.GradientParams params) {
        if (params == null || params.nestedScrollView == null || params.titleBarView == null) {
            return;
        }
        params.nestedScrollView.setOnScrollChangeListener(new NestedScrollView
                .OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down picks a style by band. At or beyond T the bar is fully opaque,
                // with black controls and the title shown.
                if (scrollY > oldScrollY) {
                    // The share tip is hidden on the first downward scroll that finds it visible,
                    // and the change is also reported to VdsAgent.
                    if (params.isShowShareTip && params.tvShareTip != null && params.tvShareTip
                            .getVisibility() != View.GONE) {
                        params.tvShareTip.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(params.tvShareTip, View.GONE);
                    }
                    // 向下滑动
                    if (scrollY >= params.tvNameMarginTop) {
                        params.titleBarView.setBackgroundAlpha(1);
                        params.titleBarView.setBackgroundWhite();
                        params.titleBarView.setLeftButtonBlack();
                        params.titleBarView.setLeftButtonAlpha(1);
                        params.titleBarView.setCenterText(params.titleText);
                        params.titleBarView.setCenterTextColor(Color.BLACK);
                        params.titleBarView.setCenterAlpha(1);
                        if (params.isShowShare) {
                            params.titleBarView.setRightImage(R.drawable.icon_share_logo_black);
                            params.titleBarView.setRightButtonAlpha(1);
                        }
                    } else if (scrollY >= 0 && scrollY < params.tvNameMarginTop) {
                        // Up to N, the background, back button and share alpha fade in as
                        // scrollY/N; N = 200 and scrollY 50 give 0.25.
                        if (scrollY <= params.nameMarginTitle) {
                            float value = (float) scrollY / params.nameMarginTitle;
                            params.titleBarView.setBackgroundAlpha(value);
                            params.titleBarView.setLeftButtonBlack();
                            params.titleBarView.setLeftButtonAlpha(value);
                            params.titleBarView.setCenterText(params.isShowName ?
                                    params.titleText : "");
                            params.titleBarView.setCenterTextColor(Color.BLACK);
                            if (params.isShowShare) {
                                params.titleBarView.setRightImage(R.drawable
                                        .icon_share_logo_black);
                                params.titleBarView.setRightButtonAlpha(value);
                            }
                        } else {
                            // 大于 nameMarginTitle
                            if (scrollY >= params.nameMarginTitle + params
                                    .titleHeight / 2f) {
                                // 显示透明度不变 标题字体显示 透明度 渐变
                                params.titleBarView.setBackgroundAlpha(1);
                                // Past N + H/2 the title fades in over the next H/2 pixels as
                                // (scrollY - N - H/2)/(H/2); N = 200, H = 100 and scrollY 275 give
                                // 0.5. With isShowName the title stays fully opaque.
                                float value = (scrollY - params.nameMarginTitle - params
                                        .titleHeight / 2f) /
                                        (params.titleHeight / 2f);
                                params.titleBarView.setLeftButtonBlack();
                                params.titleBarView.setCenterText(params.titleText);
                                params.titleBarView.setCenterAlpha(params.isShowName ? 1 : value);
                                params.titleBarView.setCenterTextColor(Color.BLACK);
                                if (params.isShowShare) {
                                    params.titleBarView.setRightImage(R.drawable
                                            .icon_share_logo_black);
                                }
                            } else if (scrollY == 0) { // 滚动到最顶部
                                // At the very top the bar turns transparent with a white back
                                // button and the light share icon.
                                params.titleBarView.setBackgroundAlpha(1);
                                params.titleBarView.setTransparent();
                                params.titleBarView.setLeftButtonWhite();
                                params.titleBarView.setLeftButtonAlpha(1);
                                params.titleBarView.setCenterText(params.isShowName ?
                                        params.titleText : "");
                                params.titleBarView.setCenterTextColor(Color.BLACK);
                                params.titleBarView.setCenterAlpha(1);
                                if (params.isShowShare) {
                                    params.titleBarView.setRightImage(R.drawable.icon_share_logo);
                                    params.titleBarView.setRightButtonAlpha(1);
                                }
                            }
                        }
                        // 设置 titleBarView 背景
                        params.titleBarView.setBackgroundWhite();
                    }
                } else if (scrollY < oldScrollY) {
                    // 向上滑动
                    if (scrollY > 0 && scrollY <= params.tvNameMarginTop) {
                        // 显示透明度不变 标题字体隐藏 透明度 渐变
                        if (scrollY >= params.nameMarginTitle &&
                                scrollY <= params.nameMarginTitle + params.titleHeight /
                                        2f) {
                            // Scrolling up between N and N + H/2 fades the title out as 1 - (N +
                            // H/2 - scrollY)/(H/2); N = 200, H = 100 and scrollY 225 give 0.5. The
                            // background meanwhile stays opaque white.
                            float value = 1 - ((params.nameMarginTitle + params.titleHeight /
                                    2f)
                                    - scrollY) / (params.titleHeight / 2f);
                            params.titleBarView.setLeftButtonBlack();
                            params.titleBarView.setBackgroundAlpha(1);
                            params.titleBarView.setBackgroundWhite();
                            params.titleBarView.setCenterText(params.titleText);
                            params.titleBarView.setCenterAlpha(params.isShowName ? 1 : value);
                            params.titleBarView.setCenterTextColor(Color.BLACK);
                            if (params.isShowShare) {
                                params.titleBarView.setRightImage(R.drawable.icon_share_logo_black);
                            }
                        } else {
                            // Below N only the background and button alphas change, following
                            // scrollY/N; title text and colors keep whatever was last set.
                            if (scrollY < params.nameMarginTitle) {
                                float value = (float) scrollY / params.nameMarginTitle;
                                params.titleBarView.setBackgroundAlpha(value);
                                params.titleBarView.setLeftButtonAlpha(value);
                                if (params.isShowShare) {
                                    params.titleBarView.setRightButtonAlpha(value);
                                }
                            }
                        }
                    } else if (scrollY == 0) {
                        // Reaching the very top restores the transparent bar with a white back
                        // button, white title text and the light share icon.
                        params.titleBarView.setBackgroundAlpha(1);
                        params.titleBarView.setTransparent();
                        params.titleBarView.setLeftButtonWhite();
                        params.titleBarView.setLeftButtonAlpha(1);
                        params.titleBarView.setCenterText(params.isShowName ? params.titleText : "");
                        params.titleBarView.setCenterTextColor(Color.WHITE);
                        params.titleBarView.setCenterAlpha(1);
                        if (params.isShowShare) {
                            params.titleBarView.setRightImage(R.drawable.icon_share_logo);
                            params.titleBarView.setRightButtonAlpha(1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Plays three phases back to back on the caller's set: 400 ms scaling from 0.5 to 1 while
     * fading in, 1000 ms at full size and opacity, then 600 ms growing to 1.3 while fading out,
     * 2000 ms in all. The listener is attached to the outer set, so it sees the whole sequence,
     * and the set is started here.
     */
    public static void setTextAnimator(AnimatorSet set, TextView tvName, AnimatorListenerAdapter
            animatorListener) {
        // Gives the text a shadow with blur radius 12, offset 4 pixels down.
        tvName.setShadowLayer(12, 0, 4, 0x33000000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(tvName, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(tvName, "scaleY", 0.5f, 1f),
                ObjectAnimator.ofFloat(tvName, "alpha", 0.0f, 1f)
        );
        animatorSet.setDuration(400);

        // A constant phase from 1 to 1 that just holds the text visible for a second between the
        // two transitions.
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(
                ObjectAnimator.ofFloat(tvName, "scaleX", 1f, 1f),
                ObjectAnimator.ofFloat(tvName, "scaleY", 1f, 1f),
                ObjectAnimator.ofFloat(tvName, "alpha", 1f, 1f)
        );
        animatorSet2.setDuration(1000);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(
                ObjectAnimator.ofFloat(tvName, "scaleX", 1f, 1.3f),
                ObjectAnimator.ofFloat(tvName, "scaleY", 1f, 1.3f),
                ObjectAnimator.ofFloat(tvName, "alpha", 1f, 0.0f)
        );
        animatorSet3.setDuration(600);
        set.playSequentially(animatorSet, animatorSet2, animatorSet3);
        set.addListener(animatorListener);
        set.start();
    }

    /**
     * 将彩色图转换为黑白图
     *
     * @param imgView 待转换的ImageView
     */
    public static void grayImage(RoundedImageView imgView) {
        //创建一个矩阵对象，这个矩阵用来对图片进行处理，它是一个4*5 的矩阵
        ColorMatrix cm = new ColorMatrix();
        //设置饱和度为0
        cm.setSaturation(0);
        //将该矩阵作为过滤器，应用到 ImageView 上
        imgView.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Same zero-saturation filter as the RoundedImageView overload, for any ImageView; it replaces
     * any color filter set earlier.
     */
    public static void grayImage(ImageView imgView) {
        //创建一个矩阵对象，这个矩阵用来对图片进行处理，它是一个4*5 的矩阵
        ColorMatrix cm = new ColorMatrix();
        //设置饱和度为0
        cm.setSaturation(0);
        //将该矩阵作为过滤器，应用到 ImageView 上
        imgView.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Sets a solid rounded background from a color string, with the radius given in dp and
     * converted to pixels. Strings that are empty, lack '#', or are shorter than 7 characters
     * (such as #FFF) are ignored. A value Color.parseColor rejects is caught, so the background
     * stays as it was.
     */
    public static void setColorDrawable(View view, String color, int radius) {
        if (ObjectHelper.isIllegal(view)) {
            return;
        }

        if (TextUtils.isEmpty(color) || !color.contains("#") || color.length() < 7) {
            return;
        }

        try {
            int radi = DisplayUtils.dp2px(BizApplication.getInstance(), radius);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(color));
            drawable.setCornerRadius(radi);
            view.setBackground(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a gradient from fully transparent (0) to colorStr along the given orientation, with a
     * corner radius of half of 16 dp in pixels. colorStr must be a string Color.parseColor
     * accepts, since nothing here catches its exception.
     */
    public static Drawable getGridientShape(String colorStr, GradientDrawable.Orientation
            orientation) {
        int radius = DisplayUtils.dp2px(BizApplication.getInstance(), 16f);
        int[] colors = {0, Color.parseColor(colorStr)};
        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        drawable.setCornerRadius(radius / 2f);
        return drawable;
    }

    /**
     * Same transparent-to-colorStr gradient without rounded corners; an unparseable colorStr
     * throws to the caller.
     */
    public static Drawable getGradientNoRadiusShape(String colorStr, GradientDrawable
            .Orientation orientation) {
        int[] colors = {0, Color.parseColor(colorStr)};
        return new GradientDrawable(orientation, colors);
    }

    /**
     * 当colorStr为空的时候什么都不改变
     *
     * @param progressBar 待设置颜色的ProgressBar
     * @param colorStr    ProgressBar的颜色
     */
    public static void setPortraitProgressBarDrawable(ProgressBar progressBar, String colorStr,
                                                      int cornerRadius) {
        if (progressBar == null || progressBar.getContext() == null || TextUtils.isEmpty
                (colorStr) ||
                !colorStr.contains("#")) {
            return;
        }
        try {
            // The current progress drawable must be a LayerDrawable. Any other type throws
            // ClassCastException, which the catch below swallows, leaving the bar unchanged.
            LayerDrawable drawable = (LayerDrawable) progressBar.getProgressDrawable();
            int radius = DisplayUtils.dp2px(progressBar.getContext(), cornerRadius);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(radius);
            gradientDrawable.setColor(Color.parseColor(colorStr));
            // A ScaleDrawable with scaleHeight 1 and bottom gravity draws its child at a height
            // proportional to its level, which ProgressBar sets from progress. The fill therefore
            // grows upward from the bottom, and its width is not scaled.
            ScaleDrawable progress = new ScaleDrawable(gradientDrawable, Gravity.BOTTOM, 0, 1);

            GradientDrawable gradientDrawable2 = new GradientDrawable();
            gradientDrawable2.setCornerRadius(radius);
            gradientDrawable2.setColor(Color.TRANSPARENT);
            // The secondary-progress layer is transparent, so secondary progress draws nothing
            // visible.
            ScaleDrawable second = new ScaleDrawable(gradientDrawable2, Gravity.BOTTOM, 0, 1);

            GradientDrawable gradientDrawable3 = new GradientDrawable();
            gradientDrawable3.setCornerRadius(radius);
            gradientDrawable3.setColor(Color.parseColor("#33000000"));
            // Layers are swapped by the standard android ids, and setDrawableByLayerId only
            // changes layers that already carry those ids.
            drawable.setDrawableByLayerId(android.R.id.progress, progress);
            drawable.setDrawableByLayerId(android.R.id.secondaryProgress, second);
            drawable.setDrawableByLayerId(android.R.id.background, gradientDrawable3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
