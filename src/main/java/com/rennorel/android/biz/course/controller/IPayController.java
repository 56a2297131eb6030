/*
 * Contract for paying for a product with a chosen payment type.
 */
package com.rennorel.android.biz.course.controller;

import android.app.Activity;

public interface IPayController {

    void handlePay(Activity ctx, String choosePayType , int productId);
}
