package com.drarivel.chat.im.model;

/**
 * One row of the conversation list: the conversation and the peer's online status (from
 * ch/user/statusList, written with setValue).
 */
public class ConversationItem {

    private ConversationInfo conversation;
    private String status;

    public ConversationInfo getConversation() {
        return conversation;
    }

    public void setConversation(ConversationInfo conversation) {
        this.conversation = conversation;
    }

    public String getStatus() {
        return status;
    }

    public void setValue(String status) {
        this.status = status;
    }
}
