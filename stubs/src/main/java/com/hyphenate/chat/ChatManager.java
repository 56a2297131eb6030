/*
 * Stand-in for the Easemob/Hyphenate Kefu SDK (com.hyphenate.chat): the signed-in user's
 * conversations, kept in memory, and the listeners told of new messages. The service side is not
 * rebuilt: receiveMessage is the entry through which an agent's message arrives (the host or a test
 * calls it); sendMessage keeps the user's own message in the conversation with its receiver.
 */
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.helpdesk.model.AgentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatManager {

    public interface MessageListener {
        void onMessage(List<Message> msgs);

        void onCmdMessage(List<Message> msgs);

        void onMessageSent();

        void onMessageStatusUpdate();
    }

    private final ChatClient mClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Conversation> mConversations = new HashMap<>();
    private final List<MessageListener> mListeners = Collections.synchronizedList(new ArrayList<MessageListener>());

    ChatManager(ChatClient client) {
        mClient = client;
    }

    public void addMessageListener(MessageListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        mListeners.remove(listener);
    }

    /** The conversation with that account, or null when none was exchanged (or signed out). */
    public synchronized Conversation getConversation(String conversationId) {
        if (conversationId == null || mClient.currentUserName() == null) {
            return null;
        }
        return mConversations.get(conversationId);
    }

    private synchronized Conversation conversation(String conversationId) {
        Conversation conversation = mConversations.get(conversationId);
        if (conversation == null) {
            conversation = new Conversation(conversationId);
            mConversations.put(conversationId, conversation);
        }
        return conversation;
    }

    /**
     * An agent's message from the service account arrives for the signed-in user (unread until the
     * chat marks it read). Returns false when nobody is signed in.
     */
    public boolean receiveMessage(String fromAccount, String agentNick, String agentAvatar, String text) {
        String user = mClient.currentUserName();
        if (user == null || fromAccount == null) {
            return false;
        }
        AgentInfo agentInfo = agentNick == null && agentAvatar == null ? null : new AgentInfo(agentNick, agentAvatar);
        Message message = new Message(fromAccount, user, text, Message.Direct.RECEIVE, agentInfo);
        conversation(fromAccount).add(message);
        final List<Message> msgs = Collections.singletonList(message);
        for (final MessageListener listener : snapshot()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessage(msgs);
                }
            });
        }
        return true;
    }

    /**
     * Sends the signed-in user's message: it joins the conversation with its receiver; the answer
     * is USER_NOT_LOGIN when nobody is signed in.
     */
    public void sendMessage(Message message, com.hyphenate.helpdesk.callback.Callback callback) {
        String user = mClient.currentUserName();
        if (user == null || message == null || message.to() == null) {
            if (callback != null) {
                callback.onError(ChatClient.USER_NOT_LOGIN, "not logged in");
            }
            return;
        }
        // This stub never goes to a server: the message is only stored, and onSuccess runs at once
        // on the calling thread. The Hyphenate SDK's own sendMessage sends the message to its
        // server and reports the outcome later.
        conversation(message.to()).add(message);
        if (callback != null) {
            callback.onSuccess();
        }
        for (final MessageListener listener : snapshot()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessageSent();
                }
            });
        }
    }

    private List<MessageListener> snapshot() {
        synchronized (mListeners) {
            return new ArrayList<>(mListeners);
        }
    }

    synchronized void clear() {
        mConversations.clear();
    }
}
