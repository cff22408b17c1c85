package com.drarivel.chat.im.events;

import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.im.model.ConversationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemListUtils {

    //把列表的所有id拼接成字符串，英文 ,号分隔
    public static String joinItemIds(List<ConversationItem> items) {
        // Ids "a" and "b" give "a,b"; an empty list gives "".
        StringBuffer stringBuffer = new StringBuffer();
        for (ConversationItem item : items) {
            stringBuffer.append(item.getConversation().getId() + ",");
        }
        if (stringBuffer.length() == 0) {
            return "";
        }
        // Drops the comma added after the last id.
        return stringBuffer.substring(0, stringBuffer.length() - 1);
    }

    //对列表应用 map
    public static List<ConversationItem> applyStatusMap(List<ConversationItem> items, Map<String, String> statusMap) {
        // Updates the items in place and returns the same list. A null or empty map leaves them
        // untouched, and an id missing from the map sets status to null.
        if(statusMap!=null&&statusMap.size()>0) {
            for (ConversationItem item : items) {
                item.setStatus(statusMap.get(item.getConversation().getId()));
            }
        }
        return items;
    }

    //封装
    public static List<ConversationItem> wrapItems(List<ConversationInfo> conversations) {
        // One new item per conversation, in input order.
        List<ConversationItem> list = new ArrayList<>();
        for (ConversationInfo conversation : conversations) {
            ConversationItem item = new ConversationItem();
            item.setConversation(conversation);
            list.add(item);
        }
        return list;
    }

}
