/*
 * Stand-in for the Easemob/Hyphenate Kefu SDK (com.hyphenate.chat, not served by any registry):
 * one text message of a conversation, sent or received, read or unread. The app makes its own
 * text messages with createTxtSendMessage and sends them through ChatManager.sendMessage.
 */
package com.hyphenate.chat;

import com.hyphenate.helpdesk.model.AgentInfo;

public class Message {

    public enum Direct {
        SEND, RECEIVE
    }

    private final String mFrom;
    private final String mTo;
    private final String mText;
    private final Direct mDirect;
    private final AgentInfo mAgentInfo;
    boolean mUnread;

    Message(String from, String to, String text, Direct direct, AgentInfo agentInfo) {
        mFrom = from;
        mTo = to;
        mText = text;
        mDirect = direct;
        mAgentInfo = agentInfo;
        mUnread = direct == Direct.RECEIVE;
    }

    /** A text message from the signed-in user to {@code to} (sent with ChatManager.sendMessage). */
    public static Message createTxtSendMessage(String content, String to) {
        return new Message(ChatClient.getInstance().currentUserName(), to, content, Direct.SEND, null);
    }

    public String getText() {
        return mText;
    }

    public String to() {
        return mTo;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public String from() {
        return mFrom;
    }

    public Direct direct() {
        return mDirect;
    }

    public AgentInfo getAgentInfo() {
        return mAgentInfo;
    }
}
