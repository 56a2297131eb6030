/*
 * Stand-in for the Easemob/Hyphenate Kefu SDK (com.hyphenate.helpdesk): the customer-service
 * agent who sent a message.
 */
package com.hyphenate.helpdesk.model;

public class AgentInfo {
    private final String mNickname;
    private final String mAvatar;

    public AgentInfo(String nickname, String avatar) {
        mNickname = nickname;
        mAvatar = avatar;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getAvatar() {
        return mAvatar;
    }
}
