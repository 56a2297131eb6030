/*
 * Payment outcome callback: success carries the entrance code and product, failure carries
 * nothing.
 */
package com.rennorel.android.biz.course.component.pay;

import com.rennorel.android.biz.course.justdance.ProductModel;

public interface PayStatusListener {
    void onSuccess(int entrance,ProductModel pm);
    void onFailure();
}
