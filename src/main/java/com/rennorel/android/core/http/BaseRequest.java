/*
 * Gives request facades one place to check every backend reply. callback() returns a Retrofit
 * Callback that sends a body through bizIntercept(BaseModel) and then to the listener. A null body
 * is rerouted into the failure path with a BaseHttpException, so the listener gets exactly one
 * call per request. Subclasses override the two bizIntercept hooks to react to business errors or
 * transport failures before screens see them.
 */
package com.rennorel.android.core.http;

import com.rennorel.android.core.LogHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's request facades. callback() wraps a RequestListener into a Retrofit callback:
 * a body is checked by bizIntercept(BaseModel) before the listener gets it; a missing body or a
 * transport failure goes through bizIntercept(Throwable) and then to onFailure. Calls cancelled
 * by the app itself reach the listener only.
 */
public class BaseRequest {

    private static final String TAG = "BaseRequest";

    protected <T> Callback<T> callback(final RequestListener<T> listener) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                T body = response.body();
                if (body == null) {
                    // A null body, as with an HTTP error status, becomes a failure: the listener
                    // gets onFailure and never onResponse with null.
                    onFailure(call, new BaseHttpException(response.toString()));
                    return;
                }
                // Only bodies of type BaseModel are inspected; any other body goes straight to the
                // listener.
                if (body instanceof BaseModel) {
                    bizIntercept((BaseModel) body);
                }
                if (listener != null) {
                    // The listener gets the body even when its status code is not success, so it
                    // must check isIllegal itself.
                    listener.onResponse(body);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                LogHelper.i(TAG, "onFailure " + call.request().url() + " " + t);
                // A call cancelled by the app skips the hook, so cancelling does not trigger error
                // handling; the listener is still told.
                if (!call.isCanceled()) {
                    bizIntercept(t);
                }
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        };
    }

    /**
     * Called with every business answer before the listener sees it.
     */
    public void bizIntercept(BaseModel baseModel) {
        // Only non-success answers are logged here; successful ones pass silently.
        if (baseModel != null && baseModel.isIllegal()) {
            LogHelper.i(TAG, "bizIntercept " + baseModel.statusCode + " " + baseModel.getHint());
        }
    }

    /**
     * Called with every transport failure (and empty body) before the listener sees it.
     */
    public void bizIntercept(Throwable throwable) {
        LogHelper.i(TAG, "bizIntercept " + throwable);
    }
}
