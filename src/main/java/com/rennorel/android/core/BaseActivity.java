/*
 * Base screen. onCreate sets the layout and then runs initView and initData, in that order.
 * Subclasses that need a title bar call initTitleBar after the layout is set; it tries the fixed
 * id first and otherwise searches the window's view tree. hideStatusBarMode toggles full screen or
 * a coloured status bar with icons chosen by colour brightness. findTitleBar is shared with
 * BaseFragment.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import com.rennorel.android.core.view.TitleBarView;

/**
 * Base of the app's screens: sets the layout of getRootLayout(), then calls initView and
 * initData. A screen with a title bar calls initTitleBar() and then uses titleBarView.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null until initTitleBar runs, and still null if the layout has no TitleBarView.
     */
    protected TitleBarView titleBarView;

    public abstract int getRootLayout();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, so findViewById works there.
        setContentView(getRootLayout());
        initView(savedInstanceState);
        initData();
    }

    public void initView(@Nullable Bundle savedInstanceState) {
    }

    public void initData() {
    }

    /**
     * Shows the screen's content; screens that load data override it.
     */
    public void showContent() {
    }

    /**
     * Finds the layout's title bar: the view with id title_bar_view, else the first
     * TitleBarView in the layout.
     */
    public void initTitleBar() {
        View view = findViewById(R.id.title_bar_view);
        if (view instanceof TitleBarView) {
            titleBarView = (TitleBarView) view;
        } else {
            // Falls back to searching the whole window, including views outside the activity's own
            // layout.
            titleBarView = findTitleBar(getWindow().getDecorView());
        }
    }

    /**
     * Depth-first and in child order; returns the first TitleBarView met, or null.
     */
    static TitleBarView findTitleBar(View view) {
        if (view instanceof TitleBarView) {
            return (TitleBarView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TitleBarView found = findTitleBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Full screen: hides the status bar.
     */
    public void hideStatusBarMode() {
        hideStatusBarMode(true, Color.BLACK);
    }

    /**
     * hide: hide the status bar (full screen); otherwise show it in statusBarColor, with dark
     * icons on a light colour.
     */
    public void hideStatusBarMode(boolean hide, int statusBarColor) {
        Window window = getWindow();
        View decor = window.getDecorView();
        if (hide) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // LAYOUT_STABLE keeps the content insets steady while the status bar is hidden.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window must draw the system bar backgrounds for setStatusBarColor to have any
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);
        int flags = View.SYSTEM_UI_FLAG_VISIBLE;
        // Alpha is forced to opaque so a translucent colour is judged by its RGB alone. White
        // (luminance 1.0) gets dark icons, black (0.0) keeps light icons. Dark icons exist only
        // from API 23 (M), so older devices always keep light icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ColorUtils.calculateLuminance(statusBarColor | 0xFF000000) > 0.5) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Frees what the screen holds; screens override it (and usually finish there).
     */
    public void release() {
    }

    public static void start(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
