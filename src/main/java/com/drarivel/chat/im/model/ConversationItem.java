/*
 * Pairs a conversation with a status string so one list row can be bound from a single object.
 * Both start null until set, and nothing here checks them.
 */
package com.drarivel.chat.im.model;

/**
 * One row of the conversation list: the conversation and the peer's online status (from
 * ch/user/statusList).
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

    public void setStatus(String status) {
        this.status = status;
    }
}
