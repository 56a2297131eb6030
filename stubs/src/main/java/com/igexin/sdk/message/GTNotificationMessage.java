/*
 * Stand-in for the Getui push SDK (com.igexin.sdk): a notification message shown or tapped.
 */
package com.igexin.sdk.message;

/**
 * Fields are set only by the four-argument constructor; otherwise all four stay null.
 */
public class GTNotificationMessage extends GTPushMessage {
    private String mTaskId;
    private String mMessageId;
    private String mTitle;
    private String mContent;

    public GTNotificationMessage() {
    }

    public GTNotificationMessage(String taskId, String messageId, String title, String content) {
        mTaskId = taskId;
        mMessageId = messageId;
        mTitle = title;
        mContent = content;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }
}
