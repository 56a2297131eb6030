/*
 * Holds one feedback case as a number and its text.
 */
package com.rennorel.android.common;

public class FeedbackInfo {

    public int caseNumber;
    public String caseText;

}
