/*
 * Defines the one view of a conversation that list and chat code read and edit without knowing
 * where it came from. The pin, unread and latest-message setters let a row be updated in place.
 * Extending Parcelable means every implementation must be able to write itself to a Parcel and be
 * rebuilt from one.
 */
package com.drarivel.chat.im.model;

import android.os.Parcelable;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

/**
 * A conversation of the list and the chat screen, whether it comes from RongCloud
 * (ConversationWrapper) or from the local store (ChatConversation). Two conversations are equal
 * when their target ids are, across both kinds, so that local and remote entries can be merged.
 */
public interface ConversationInfo extends Parcelable {

    /** The peer's user id (the id the status list is asked for). */
    String getId();

    String getTargetId();

    Conversation.ConversationType getConversationType();

    boolean isTop();

    void setTop(boolean top);

    int getUnreadCount();

    void setUnreadCount(int unreadCount);

    MessageContent getLatestMessage();

    void setLatestMessage(MessageContent latestMessage);

    long getSentTime();

    /** The name the conversation was made with; null when it has none. */
    String getTitle();
}
