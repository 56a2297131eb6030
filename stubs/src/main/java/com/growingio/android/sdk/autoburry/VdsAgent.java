/*
 * Stand-in for GrowingIO's VdsAgent: the hooks its bytecode plugin left in the app. Every call
 * site has already done the framework work itself (set the visibility, loaded the url, set the
 * chrome client, added/showed the fragment, showed the dialog), so these are notifications only:
 * they do not repeat it. Each notification is noted in a short in-memory list (getAutoEvents);
 * nothing is sent.
 */
package com.growingio.android.sdk.autoburry;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VdsAgent {
    private static final int MAX_EVENTS = 500;
    private static final LinkedList<String> sAutoEvents = new LinkedList<>();

    private VdsAgent() {
    }

    private static synchronized void note(String event) {
        sAutoEvents.add(event);
        if (sAutoEvents.size() > MAX_EVENTS) {
            sAutoEvents.removeFirst();
        }
    }

    /** Auto-tracking notes so far, oldest first (at most the last 500). */
    public static synchronized List<String> getAutoEvents() {
        return new ArrayList<>(sAutoEvents);
    }

    private static String viewName(View view) {
        if (view == null) {
            return "null";
        }
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                name += "#" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException | NullPointerException e) {
                name += "#" + view.getId();
            }
        }
        return name;
    }

    public static void onClick(Object listener, View view) {
        note("click " + viewName(view));
    }

    public static void onClick(Object listener, DialogInterface dialog, int which) {
        note("dialogClick " + which);
    }

    public static void lambdaOnClick(View view) {
        note("click " + viewName(view));
    }

    public static void onSetViewVisibility(View view, int visibility) {
        note("visibility " + viewName(view) + " " + visibility);
    }

    public static void onProgressChangedStart(WebView view, int progress) {
    }

    public static void onProgressChangedEnd(WebView view, int progress) {
        if (progress >= 100) {
            note("pageLoaded " + (view == null ? "" : view.getUrl()));
        }
    }

    public static void setWebChromeClient(WebView view, WebChromeClient client) {
        note("webChromeClient " + viewName(view));
    }

    public static void loadUrl(View view, String url) {
        note("loadUrl " + url);
    }

    public static FragmentTransaction onFragmentTransactionAdd(FragmentTransaction transaction, int containerId,
            Fragment fragment, FragmentTransaction result) {
        note("fragmentAdd " + (fragment == null ? "null" : fragment.getClass().getSimpleName()));
        return result;
    }

    public static FragmentTransaction onFragmentTransactionAdd(FragmentTransaction transaction, Fragment fragment,
            String tag, FragmentTransaction result) {
        note("fragmentAdd " + (fragment == null ? "null" : fragment.getClass().getSimpleName()));
        return result;
    }

    public static FragmentTransaction onFragmentShow(FragmentTransaction transaction, Fragment fragment,
            FragmentTransaction result) {
        note("fragmentShow " + (fragment == null ? "null" : fragment.getClass().getSimpleName()));
        return result;
    }

    public static void onMenuItemClick(Object listener, MenuItem item) {
        note("menuItemClick " + (item == null ? "null" : item.getItemId()));
    }

    public static void handleClickResult(Boolean consumed) {
    }

    public static void onBroadcastReceiver(BroadcastReceiver receiver, Context context, Intent intent) {
        note("broadcast " + (intent == null ? "null" : intent.getAction()));
    }

    public static void showDialog(Dialog dialog) {
        note("dialogShow " + (dialog == null ? "null" : dialog.getClass().getSimpleName()));
    }
}
