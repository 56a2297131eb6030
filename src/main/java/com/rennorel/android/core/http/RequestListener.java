/*
 * Callback pair through which a request hands its result to the caller.
 */
package com.rennorel.android.core.http;

/**
 * Result of one request: the parsed body, or the transport / empty-body failure.
 */
public interface RequestListener<T> {

    /**
     * BaseRequest.callback makes exactly one of these two calls per request.
     */
    void onResponse(T t);

    void onFailure(Throwable throwable);
}
