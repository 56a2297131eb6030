/*
 * OkHttp interceptor that appends fixed parameters, collected through its Builder, to every
 * outgoing request. For a POST with no body, a form body or a zero-length body it rebuilds the
 * form with the original pairs first and the fixed pairs after. Every other request gets the fixed
 * pairs as query parameters. Names already present in the request are not added again.
 */
package com.rennorel.android.core.http;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Adds fixed parameters to every request: to the form body of a form POST (or to a POST with
 * an empty body), to the query string otherwise. A parameter the request already carries is
 * left as the caller set it, so per-call values (e.g. a newer token) win over the fixed ones.
 */
public class BasicParamsInterceptor implements Interceptor {

    /**
     * Insertion-ordered, so fixed parameters are sent in the order they were added; a repeated key
     * keeps its first position but takes the newer value.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    /**
     * Private so instances come only from Builder, which fills mParams before build().
     */
    private BasicParamsInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // With no fixed parameters the request passes unchanged and no copy is built.
        if (mParams.isEmpty()) {
            return chain.proceed(request);
        }
        RequestBody body = request.body();
        // contentLength() is -1 when the size is unknown, so such bodies, like JSON or multipart
        // ones with content, take the query-string branch instead of being replaced.
        if ("POST".equals(request.method()) && (body == null || body instanceof FormBody || body.contentLength() == 0)) {
            FormBody.Builder builder = new FormBody.Builder();
            Set<String> present = new HashSet<>();
            if (body instanceof FormBody) {
                FormBody formBody = (FormBody) body;
                for (int i = 0; i < formBody.size(); i++) {
                    // Copies the original pairs in their encoded form so they are not encoded a
                    // second time.
                    builder.addEncoded(formBody.encodedName(i), formBody.encodedValue(i));
                    // Records decoded names, the same form as mParams keys, so the check below
                    // compares like with like; e.g. a form already holding token=abc keeps abc and
                    // the fixed token is skipped.
                    present.add(formBody.name(i));
                }
            }
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (!present.contains(entry.getKey())) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
            // A POST with no body or an empty non-form body is replaced by a form body holding
            // only the fixed pairs.
            request = request.newBuilder().post(builder.build()).build();
        } else {
            HttpUrl url = request.url();
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                // A name already in the query keeps its value; e.g. ?page=2 with fixed page and
                // sign adds only sign.
                if (url.queryParameter(entry.getKey()) == null) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            request = request.newBuilder().url(urlBuilder.build()).build();
        }
        return chain.proceed(request);
    }

    public static class Builder {

        /**
         * Every setter writes into this one instance, so build() returns the same interceptor each
         * time.
         */
        private final BasicParamsInterceptor mInterceptor = new BasicParamsInterceptor();

        /**
         * Adds all pairs of the map; null keys are skipped and null values sent as "".
         */
        public Builder signPrivateParams(Map<String, String> params) {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    addParam(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public Builder addParam(String key, String value) {
            if (key != null) {
                // A later call with the same key replaces the earlier value.
                mInterceptor.mParams.put(key, value == null ? "" : value);
            }
            return this;
        }

        public BasicParamsInterceptor build() {
            return mInterceptor;
        }
    }
}
