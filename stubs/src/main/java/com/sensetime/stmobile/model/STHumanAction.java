/*
 * Stand-in for the SenseTime STMobile SDK (com.sensetime.stmobile): the result of one detection,
 * the bodies found in the frame.
 */
package com.sensetime.stmobile.model;

public class STHumanAction {
    public STMobileBodyInfo[] bodys;
    public int bodyCount;
}
