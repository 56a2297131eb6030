/*
 * Starts ARouter in one of two ways, depending on whether the installed package contains
 * classes.dex. With dex, ARouter scans the files itself. Without dex, the router-map cache is
 * filled with ROUTER_MAP first, so ARouter reads its route classes from there. init checks for dex
 * once, turns on logging and, where scanning is possible, debug mode, and then calls ARouter.init.
 */
package com.rennorel.android.router;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.utils.Consts;
import com.alibaba.android.arouter.utils.PackageUtils;
import com.rennorel.android.core.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipFile;

/**
 * Starts ARouter. ARouter finds the generated route classes by scanning the app's dex files and
 * keeps their names in its router-map cache. Where the app runs without dex files (a JVM host)
 * there is nothing to scan, so the cache is written here with the generated classes of this
 * build and ARouter loads them from it, as it does on a device after its first scan.
 */
public class RouterManager {

    private static final String TAG = "RouterManager";

    /** The generated route classes of this build: the app's root and arouter-api's own. */
    private static final String[] ROUTER_MAP = {
            Consts.ROUTE_ROOT_PAKCAGE + ".ARouter$$Root$$app",
            Consts.ROUTE_ROOT_PAKCAGE + ".ARouter$$Root$$arouterapi",
            Consts.ROUTE_ROOT_PAKCAGE + ".ARouter$$Providers$$arouterapi"
    };

    public static void init(Context context, boolean debug) {
        Application application = (Application) context.getApplicationContext();
        boolean hasDex = hasDexFile(application);
        if (debug) {
            ARouter.openLog();
            // Debug mode rescans the dex files at every start, which needs dex files.
            if (hasDex) {
                ARouter.openDebug();
            }
        }
        // Runs before ARouter.init, so the cache is in place when ARouter starts.
        if (!hasDex) {
            writeRouterMapCache(application);
        }
        try {
            // A failed start is logged instead of thrown, so init itself does not throw from here.
            ARouter.init(application);
        } catch (Exception e) {
            LogHelper.e(TAG, "ARouter init failed " + e);
        }
    }

    private static boolean hasDexFile(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        // A missing or empty sourceDir, a path that is not a file, or a zip that cannot be read
        // all count as having no dex.
        if (TextUtils.isEmpty(sourceDir) || !new File(sourceDir).isFile()) {
            return false;
        }
        try (ZipFile apk = new ZipFile(sourceDir)) {
            return apk.getEntry("classes.dex") != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeRouterMapCache(Context context) {
        // Marks the current version as seen, so PackageUtils.isNewVersion returns false
        // afterwards, as after a finished scan.
        if (PackageUtils.isNewVersion(context)) {
            PackageUtils.updateVersion(context);
        }
        // commit writes synchronously, so the set is stored before ARouter.init runs.
        context.getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, Context.MODE_PRIVATE).edit()
                .putStringSet(Consts.AROUTER_SP_KEY_MAP, new HashSet<>(Arrays.asList(ROUTER_MAP)))
                .commit();
        LogHelper.i(TAG, "router map cache " + Arrays.toString(ROUTER_MAP));
    }
}
