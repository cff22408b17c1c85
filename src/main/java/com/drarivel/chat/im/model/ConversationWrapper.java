/*
 * Adapts a RongCloud Conversation to ConversationInfo by forwarding every getter and setter to the
 * one object it holds, so edits show up in that object too. Id and target id both come from its
 * target id, and the title is the conversation's own title. Equality, hashing and parceling rest
 * on the wrapped object alone.
 */
package com.drarivel.chat.im.model;

import android.os.Parcel;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

/**
 * A RongCloud conversation as a ConversationInfo; the setters write through to it.
 */
public class ConversationWrapper implements ConversationInfo {

    /**
     * Every getter dereferences this without a check, so the constructor needs a non-null
     * conversation.
     */
    private final Conversation conversation;

    public ConversationWrapper(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public String getId() {
        return conversation.getTargetId();
    }

    @Override
    public String getTargetId() {
        return conversation.getTargetId();
    }

    @Override
    public Conversation.ConversationType getConversationType() {
        return conversation.getConversationType();
    }

    @Override
    public boolean isTop() {
        return conversation.isTop();
    }

    @Override
    public void setTop(boolean top) {
        conversation.setTop(top);
    }

    @Override
    public int getUnreadCount() {
        return conversation.getUnreadMessageCount();
    }

    @Override
    public void setUnreadCount(int unreadCount) {
        conversation.setUnreadMessageCount(unreadCount);
    }

    @Override
    public MessageContent getLatestMessage() {
        return conversation.getLatestMessage();
    }

    @Override
    public void setLatestMessage(MessageContent latestMessage) {
        conversation.setLatestMessage(latestMessage);
    }

    @Override
    public long getSentTime() {
        return conversation.getSentTime();
    }

    @Override
    public String getTitle() {
        return conversation.getConversationTitle();
    }

    @Override
    public boolean equals(Object o) {
        // Uses the same rule as ChatConversation.equals, so a wrapper and a local entry with equal
        // target ids match in either direction, and hashCode below agrees.
        return o instanceof ConversationInfo && getTargetId() != null && getTargetId().equals(((ConversationInfo) o).getTargetId());
    }

    @Override
    public int hashCode() {
        return getTargetId() == null ? 0 : getTargetId().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the wrapped Conversation is written. It carries everything the getters read, so
        // createFromParcel rebuilds the wrapper around it alone.
        dest.writeParcelable(conversation, flags);
    }

    public static final Creator<ConversationWrapper> CREATOR = new Creator<ConversationWrapper>() {
        @Override
        public ConversationWrapper createFromParcel(Parcel in) {
            // The read uses Conversation's class loader so that the library type can be found when
            // the parcel is read.
            return new ConversationWrapper(in.<Conversation>readParcelable(Conversation.class.getClassLoader()));
        }

        @Override
        public ConversationWrapper[] newArray(int size) {
            return new ConversationWrapper[size];
        }
    };
}
