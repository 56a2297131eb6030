/*
 * Process-wide factory for Retrofit service objects. Interceptors registered through
 * addInterceptors are copied into a new OkHttpClient on every createService call, so they must be
 * added before the services that need them are created. Each client uses 15-second connect, read
 * and write timeouts and a Gson converter. Callbacks of enqueued calls run on the main thread
 * through a Handler-based executor.
 */
package com.rennorel.android.core.http;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services (OkHttp client with the added interceptors, Gson converter). Answers
 * are delivered on the main thread, as listeners update the screen.
 */
public class RequestManager {

    /**
     * Applied separately to connect, read and write, so a slow request can take longer than 15
     * seconds in total.
     */
    private static final long TIMEOUT_SECONDS = 15L;

    /**
     * volatile so the unlocked check in getInstance never sees a half-built object.
     */
    private static volatile RequestManager mInstance;

    /**
     * Guarded by this object's lock; read only inside the synchronized createService.
     */
    private final List<Interceptor> mInterceptors = new ArrayList<>();
    private final Executor mMainExecutor = new Executor() {
        // Bound to the main Looper, so posted callbacks run on the UI thread whatever thread the
        // network answer came from.
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    };

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static RequestManager getInstance() {
        if (mInstance == null) {
            synchronized (RequestManager.class) {
                if (mInstance == null) {
                    mInstance = new RequestManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Interceptors apply to services created afterwards; one added twice is kept once.
     */
    public synchronized RequestManager addInterceptors(Interceptor... interceptors) {
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                // contains uses equals, so an interceptor already added or a null entry is
                // skipped, and order of first addition is kept.
                if (interceptor != null && !mInterceptors.contains(interceptor)) {
                    mInterceptors.add(interceptor);
                }
            }
        }
        return this;
    }

    /**
     * Builds a new OkHttpClient per call, so services made earlier keep the interceptor list they
     * were built with.
     */
    public synchronized <T> T createService(@NonNull String baseUrl, @NonNull Class<T> service) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        for (Interceptor interceptor : mInterceptors) {
            // Added as application interceptors, run in the order they were added.
            builder.addInterceptor(interceptor);
        }
        return new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(baseUrl)
                .callbackExecutor(mMainExecutor)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }
}
