/*
 * Stand-in for the Getui push SDK (com.igexin.sdk): a pass-through ("transmission") message, whose
 * payload the app reads.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage extends GTPushMessage {
    private String mTaskId;
    private String mMessageId;
    private String mPayloadId;
    private byte[] mPayload;

    public GTTransmitMessage() {
    }

    public GTTransmitMessage(String taskId, String messageId, String payloadId, byte[] payload) {
        mTaskId = taskId;
        mMessageId = messageId;
        mPayloadId = payloadId;
        mPayload = payload;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getPayloadId() {
        return mPayloadId;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
