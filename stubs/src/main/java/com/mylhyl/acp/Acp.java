/*
 * Stand-in for the Acp runtime-permission library: request(options, listener) checks each
 * permission (ContextCompat.checkSelfPermission). All granted -> onGranted(). Otherwise the
 * missing ones are requested through the current activity (the one given to getInstance, or the
 * last resumed one) with a headless fragment, and the answer gives onGranted() or onDenied(list).
 * With no activity to ask through, onDenied(missing) is called at once.
 */
package com.mylhyl.acp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Acp {
    private static final String FRAGMENT_TAG = "acp_permission_request";
    private static Acp sInstance;

    private final Context mAppContext;
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    private Acp(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (mAppContext instanceof Application) {
            ((Application) mAppContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle state) {
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    mCurrentActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    if (mCurrentActivity.get() == activity) {
                        mCurrentActivity = new WeakReference<>(null);
                    }
                }
            });
        }
    }

    public static synchronized Acp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Acp(context);
        }
        if (context instanceof Activity) {
            sInstance.mCurrentActivity = new WeakReference<>((Activity) context);
        }
        return sInstance;
    }

    public void request(AcpOptions options, AcpListener listener) {
        if (listener == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : options.getPermissions()) {
            if (ContextCompat.checkSelfPermission(mAppContext, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        Activity activity = mCurrentActivity.get();
        if (!(activity instanceof FragmentActivity) || activity.isFinishing() || activity.isDestroyed()) {
            listener.onDenied(missing);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = missing.toArray(new String[0]);
        fragment.mListener = listener;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /** Headless fragment that asks for the permissions and reports the answer. */
    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 0x4143;
        String[] mPermissions;
        AcpListener mListener;

        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mPermissions == null || mListener == null) {
                // Re-created without its request (process restart): nothing to ask.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(mPermissions, REQUEST_CODE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || mListener == null) {
                return;
            }
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            if (permissions.length == 0) {
                // An interrupted request answers with nothing: count all as denied.
                for (String permission : mPermissions) {
                    denied.add(permission);
                }
            }
            AcpListener listener = mListener;
            mListener = null;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                listener.onGranted();
            } else {
                listener.onDenied(denied);
            }
        }
    }
}
