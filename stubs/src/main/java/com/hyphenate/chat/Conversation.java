/*
 * Stand-in for the Easemob/Hyphenate Kefu SDK (com.hyphenate.chat): the messages exchanged with one
 * service account, kept in memory.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final String mConversationId;
    private final List<Message> mMessages = new ArrayList<>();

    Conversation(String conversationId) {
        mConversationId = conversationId;
    }

    synchronized void add(Message message) {
        mMessages.add(message);
    }

    public String conversationId() {
        return mConversationId;
    }

    /** All messages, oldest first. */
    public synchronized List<Message> getAllMessages() {
        return new ArrayList<>(mMessages);
    }

    public synchronized void markAllMessagesAsRead() {
        for (Message message : mMessages) {
            message.mUnread = false;
        }
    }

    public synchronized int unreadMessagesCount() {
        int count = 0;
        for (Message message : mMessages) {
            if (message.mUnread) {
                count++;
            }
        }
        return count;
    }
}
