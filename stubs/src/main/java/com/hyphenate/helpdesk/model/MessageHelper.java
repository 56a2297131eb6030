/*
 * Stand-in for the Easemob/Hyphenate Kefu SDK (com.hyphenate.helpdesk): reads the agent info a
 * received message carries.
 */
package com.hyphenate.helpdesk.model;

import com.hyphenate.chat.Message;

public class MessageHelper {

    public static AgentInfo getAgentInfo(Message message) {
        if (message == null || message.direct() != Message.Direct.RECEIVE) {
            return null;
        }
        return message.getAgentInfo();
    }
}
