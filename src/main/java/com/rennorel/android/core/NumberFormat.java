/*
 * Formats a double without trailing fractional zeros.
 */
package com.rennorel.android.core;

import java.math.BigDecimal;

public class NumberFormat {

    /**
     * The number without trailing zeros after the decimal point, e.g. 12.50 -> "12.5", 30.0 -> "30".
     */
    public static String tripZeros(double number) {
        // Going through String.valueOf avoids binary expansion digits, and toPlainString avoids
        // exponents: 100.0 strips to 1E+2 but prints as "100".
        String text = new BigDecimal(String.valueOf(number)).stripTrailingZeros().toPlainString();
        return text;
    }
}
