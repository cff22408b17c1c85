/*
 * Orders conversations newest first by sent time: compare(200, 100) returns Long.compare(100, 200)
 * = -1, so the conversation with time 200 sorts first.
 */
package com.drarivel.chat.im.conversationlist;

import com.drarivel.chat.im.model.ConversationInfo;

import java.util.Comparator;

final class RecentTimeComparator<T> implements Comparator<ConversationInfo> {
    public static final RecentTimeComparator instance;

    @Override
    public final int compare(ConversationInfo o1, ConversationInfo o2) {
        return Long.compare(o2.getSentTime(), o1.getSentTime());
    }

    static {
        instance = new RecentTimeComparator();
    }
}
