/*
 * Serializable record of a privilege-card purchase: order id, total fee, product id and status.
 */
package com.rennorel.android.biz.course.justdance;

import java.io.Serializable;

public class BuyPrivilegeCardModel implements Serializable {

    public int orderId;

    public int totalFee;

    public String productId;

    public int status;

    public BuyPrivilegeCardModel() {
    }

}
