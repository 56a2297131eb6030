/*
 * Stand-in for the Getui push SDK (com.igexin.sdk): the result of a command (bind alias, set tag).
 */
package com.igexin.sdk.message;

public class GTCmdMessage extends GTPushMessage {
    private int mAction;

    public GTCmdMessage() {
    }

    public GTCmdMessage(int action) {
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }
}
