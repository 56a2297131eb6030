/*
 * Holds the Alipay payment answer: PayActivity checks state, then hands orderString to the SDK.
 */
package com.rennorel.android.biz.plan.model;

import java.io.Serializable;

/**
 * Answer of subscribe/aliPay: state 1 = already paid, otherwise orderString opens Alipay.
 */
public class AlipayModel implements Serializable {
    public int state;
    public String orderString;
}
