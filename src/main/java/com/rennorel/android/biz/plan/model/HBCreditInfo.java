/*
 * Holds one option text, which HBCreditAdapter shows and parses for its count.
 */
package com.rennorel.android.biz.plan.model;

/**
 * One instalment option as the list shows it.
 */
public class HBCreditInfo {
    public String content;
}
