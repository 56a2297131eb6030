/*
 * A static helper that converts dp to pixels using the density of the given context's resources.
 */
package com.rennorel.android.biz.me.view;

import android.content.Context;

public class CommonUtil {

    /**
     * dp 转 px，四舍五入到整数像素
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds instead of truncating: 10dp at density 2.75 is 27.5,
        // plus 0.5 gives 28px.
        return (int) (dp * density + 0.5f);
    }
}
