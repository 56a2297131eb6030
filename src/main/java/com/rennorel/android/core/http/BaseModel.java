/*
 * Generic envelope that Gson fills from every backend JSON reply, with status checks and a
 * null-safe hint for callers.
 */
package com.rennorel.android.core.http;

import java.io.Serializable;

/**
 * Envelope of every backend answer: {statusCode, userHint, data}. "A0000" means success,
 * "A0401" means the user or token is no longer valid, any other code is a business error
 * whose text for the user is in userHint.
 */
public class BaseModel<T> implements Serializable {

    public static final String STATUS_CODE_SUCCESS = "A0000";
    public static final String STATUS_CODE_USER_ILLEGAL = "A0401";

    public T data;
    public String statusCode;
    public String userHint;

    /**
     * Any code other than success, including a missing one, is illegal.
     */
    public boolean isIllegal() {
        // Calls equals on the constant, so a null statusCode cannot throw and counts as illegal.
        return !STATUS_CODE_SUCCESS.equals(statusCode);
    }

    public boolean isUserIllegal() {
        // Every user-illegal answer is also illegal, since its code differs from the success code.
        return STATUS_CODE_USER_ILLEGAL.equals(statusCode);
    }

    public String getHint() {
        // Returns "" instead of null, so callers can show or concatenate the hint directly.
        return userHint == null ? "" : userHint;
    }

    @Override
    public String toString() {
        // Calls data's own toString, so nested models appear in logs only as far as they override
        // it.
        return getClass().getSimpleName() + "{statusCode='" + statusCode + "', userHint='" + userHint
                + "', data=" + data + "}";
    }
}
