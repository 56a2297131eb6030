/*
 * A checked exception carrying only a message; BaseRequest creates it with the response's
 * toString() when a reply has no body.
 */
package com.rennorel.android.core.http;

/**
 * A request that reached the server but gave no usable body (e.g. HTTP error status).
 */
public class BaseHttpException extends Exception {

    public BaseHttpException(String message) {
        super(message);
    }
}
