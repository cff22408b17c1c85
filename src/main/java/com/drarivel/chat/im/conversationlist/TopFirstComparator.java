/*
 * Puts pinned conversations before unpinned ones and treats two with the same pin state as equal,
 * so a stable sort keeps their earlier order.
 */
package com.drarivel.chat.im.conversationlist;

import com.drarivel.chat.im.model.ConversationInfo;

import java.util.Comparator;

final class TopFirstComparator<T> implements Comparator<ConversationInfo> {
   public static final TopFirstComparator instance;

   @Override
   public final int compare(ConversationInfo o1, ConversationInfo o2) {
      return o1.isTop() == o2.isTop() ? 0 : (o1.isTop() && !o2.isTop() ? -1 : 1);
   }

   static {
      instance = new TopFirstComparator();
   }
}
