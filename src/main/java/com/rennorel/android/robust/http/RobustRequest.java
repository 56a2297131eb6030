/*
 * Holds one lazily built Retrofit client for the Robust host and posts a field map to it
 * asynchronously. The constructor picks the base URL, preferring a non-empty debug host in debug
 * builds, and createService wraps an OkHttp client and a Gson converter into a RobustHttpService
 * proxy. Each call is registered with CallManager before it is enqueued and removed in whichever
 * callback runs, and the outcome is handed to the caller's RequestListener.
 */
package com.rennorel.android.robust.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.http.BaseHttpException;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.BaseRequest;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.robust.Robust;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RobustRequest extends BaseRequest {
    private static final String TAG = "RobustRequest";
    private static volatile RobustRequest mInstance = null;
    private final RobustHttpService mBizHttpService;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock keeps two threads from each constructing one.
     */
    public static RobustRequest getInstance() {
        if (mInstance == null) {
            synchronized (RobustRequest.class) {
                if (mInstance == null) {
                    mInstance = new RobustRequest();
                }
            }
        }
        return mInstance;
    }

    public RobustRequest() {
        String robustHost = "http://robust.api.example:18081/robust/";
        if (AppManager.isDebug()) {
            // A null or empty debug host leaves the default URL in place, because
            // TextUtils.isEmpty treats both alike.
            String host = DebugToolsManager.getDebugRobustHost(Robust.getInstance().getApplicationContext());
            if (!TextUtils.isEmpty(host)) {
                robustHost = host;
            }
        }
        this.mBizHttpService = createService(robustHost, RobustHttpService.class);
    }

    private <T> T createService(@NonNull String hostUrl, @NonNull Class<T> service) {
        // Connecting, reading and writing each time out after 10 seconds, and these failures
        // arrive through onFailure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS);
        // Retrofit rejects a base URL that does not end in '/', so a debug host must keep its
        // trailing slash.
        Retrofit retrofit = new Retrofit.Builder().client(builder.build()).baseUrl(hostUrl).addConverterFactory(GsonConverterFactory.create()).build();
        return retrofit.create(service);
    }

    public void fetchRobustData(Map<String, String> fieldMap, final RequestListener<BaseModel<JsonElement>> listener) {
        Call<BaseModel<JsonElement>> call = this.mBizHttpService.fetchRobustData(fieldMap);
        // The call is tracked while in flight; both callbacks take it out of CallManager again.
        CallManager.getInstance().add(call);
        call.enqueue(new Callback<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(Call<BaseModel<JsonElement>> call2, Response<BaseModel<JsonElement>> res) {
                CallManager.getInstance().remove(call2);
                if (listener != null) {
                    BaseModel<JsonElement> response = res.body();
                    // Retrofit gives a null body for an unsuccessful HTTP status, so that case is
                    // routed to onFailure with the response text, and the listener only ever
                    // receives non-null models.
                    if (response == null) {
                        onFailure(call2, new BaseHttpException(res.toString()));
                    } else {
                        listener.onResponse(response);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseModel<JsonElement>> call2, Throwable t) {
                CallManager.getInstance().remove(call2);
                // With a null listener the call is still removed from CallManager, and the result
                // is dropped.
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }
}
