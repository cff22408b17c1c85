/*
 * Holds a locally stored private conversation in plain fields behind ConversationInfo, so list and
 * chat code treat it like a wrapped RongCloud one. The target id doubles as the id, and the sent
 * time is fixed when the object is built. Pin state, unread count and latest message can change in
 * place. Equality and hashing use the target id alone, and the parcel form carries the five
 * constructor values in constructor order.
 */
package com.drarivel.chat.im.model;

import android.os.Parcel;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

/**
 * A conversation of the local store (MessageSender), used when there is no RongCloud token and
 * merged into the RongCloud list when there is one.
 */
public class ChatConversation implements ConversationInfo {

    private final String targetId;
    private boolean top;
    private int unreadCount;
    private MessageContent latestMessage;
    private final long sentTime;

    public ChatConversation(String targetId, boolean top, int unreadCount, MessageContent latestMessage, long sentTime) {
        this.targetId = targetId;
        this.top = top;
        this.unreadCount = unreadCount;
        this.latestMessage = latestMessage;
        this.sentTime = sentTime;
    }

    @Override
    public String getId() {
        return targetId;
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public Conversation.ConversationType getConversationType() {
        // The type is not stored, so every local conversation, parceled or not, reports PRIVATE.
        return Conversation.ConversationType.PRIVATE;
    }

    @Override
    public boolean isTop() {
        return top;
    }

    @Override
    public void setTop(boolean top) {
        this.top = top;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public MessageContent getLatestMessage() {
        return latestMessage;
    }

    @Override
    public void setLatestMessage(MessageContent latestMessage) {
        this.latestMessage = latestMessage;
    }

    @Override
    public long getSentTime() {
        return sentTime;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Matches any ConversationInfo with the same target id, a ConversationWrapper included.
        // With a null target id it equals nothing, not even itself.
        return o instanceof ConversationInfo && targetId != null && targetId.equals(((ConversationInfo) o).getTargetId());
    }

    @Override
    public int hashCode() {
        // Uses only the target id, which keeps it consistent with equals; null hashes to 0.
        return targetId == null ? 0 : targetId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes must stay in this order, because createFromParcel reads string, int, int,
        // parcelable, long in the same sequence.
        dest.writeString(targetId);
        dest.writeInt(top ? 1 : 0);
        dest.writeInt(unreadCount);
        dest.writeParcelable(latestMessage, flags);
        dest.writeLong(sentTime);
    }

    public static final Creator<ChatConversation> CREATOR = new Creator<ChatConversation>() {
        @Override
        public ChatConversation createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, which keeps the reads in write order.
            // top comes back true only for 1, and the class loader lets the stored MessageContent
            // subclass be found.
            return new ChatConversation(in.readString(), in.readInt() == 1, in.readInt(),
                    in.<MessageContent>readParcelable(ChatConversation.class.getClassLoader()), in.readLong());
        }

        @Override
        public ChatConversation[] newArray(int size) {
            return new ChatConversation[size];
        }
    };
}
