// Stand-in for io.rong.imlib.RongIMClient of the Rong Cloud IM SDK. The SDK is not served by any
// registry and needs Rong's cloud, so this is a working in-process replacement with the members
// the app calls: a local store of conversations and messages per user (the token it connected
// with), send and insert, history newest first, unread counts, pin, remove, connect, message type
// registration and the receive listener. receiveMessage(Message) is where the cloud would push a
// message to this device. Every callback arrives on the main looper.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RongIMClient {

    public enum ErrorCode {
        /** Not connected: the message could not go out. */
        RC_NET_CHANNEL_INVALID,
        RC_CONN_TOKEN_INCORRECT,
        PARAMETER_ERROR
    }

    public abstract static class ResultCallback<T> {
        public ResultCallback() {
        }

        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /** onSuccess gets the user id; this replacement has no cloud to map a token to a user, so it is the token. */
    public abstract static class ConnectCallback extends ResultCallback<String> {
    }

    public abstract static class OnReceiveMessageWrapperListener {
        /**
         * @param left    how many messages of this batch follow
         * @param offline true for messages that waited while this device was not connected
         */
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    /** One conversation of the store. */
    private static final class Entry {
        final Conversation.ConversationType type;
        final String targetId;
        final List<Message> messages = new ArrayList<>();
        boolean top;
        boolean listed;

        Entry(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }

    private static final RongIMClient INSTANCE = new RongIMClient();

    private static final Set<Class<? extends MessageContent>> registeredTypes = new HashSet<>();
    private static OnReceiveMessageWrapperListener receiveListener;

    static {
        registeredTypes.add(TextMessage.class);
        registeredTypes.add(ImageMessage.class);
        registeredTypes.add(VoiceMessage.class);
    }

    /** Stores per user (the token it connected with; "" before any connect). */
    private final Map<String, Map<String, Entry>> stores = new HashMap<>();
    private final List<Message> pending = new ArrayList<>();
    private String user = "";
    private boolean connected;
    private int nextMessageId = 1;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void connect(final String token, final ConnectCallback callback) {
        final List<Message> offline;
        synchronized (INSTANCE) {
            if (TextUtils.isEmpty(token)) {
                error(callback, ErrorCode.RC_CONN_TOKEN_INCORRECT);
                return;
            }
            INSTANCE.user = token;
            INSTANCE.connected = true;
            offline = new ArrayList<>(INSTANCE.pending);
            INSTANCE.pending.clear();
        }
        success(callback, token);
        for (int i = 0; i < offline.size(); i++) {
            deliver(offline.get(i), offline.size() - 1 - i, true);
        }
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        synchronized (INSTANCE) {
            // Here a class without a MessageTag annotation is added all the same. Rong's
            // registerMessageType throws AnnotationNotFoundException for such a class.
            registeredTypes.add(type);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    public synchronized void disconnect() {
        connected = false;
    }

    /** Disconnects and forgets the user; that user's store comes back on the next connect with its token. */
    public synchronized void logout() {
        connected = false;
        user = "";
    }

    /** A message the cloud pushes to this device: stored when its type persists, then handed to the receive listener (at the next connect while disconnected). */
    public void receiveMessage(Message message) {
        synchronized (this) {
            if (message.getContent() == null || !registeredTypes.contains(message.getContent().getClass())) {
                // the SDK cannot decode a type that was never registered
                return;
            }
            long now = System.currentTimeMillis();
            message.setMessageDirection(Message.MessageDirection.RECEIVE);
            message.setReceivedTime(now);
            if (message.getSentTime() == 0) {
                message.setSentTime(now);
            }
            if (message.getReceivedStatus() == null) {
                message.setReceivedStatus(new Message.ReceivedStatus(0));
            }
            if (isPersisted(message.getContent())) {
                store(message);
            }
            if (!connected) {
                pending.add(message);
                return;
            }
        }
        deliver(message, 0, false);
    }

    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content,
                                      ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setSenderUserId(senderUserId);
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setReceivedStatus(receivedStatus == null ? new Message.ReceivedStatus(0) : receivedStatus);
        long now = System.currentTimeMillis();
        message.setSentTime(now);
        message.setReceivedTime(now);
        insert(message, callback);
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentStatus(sentStatus);
        message.setSentTime(System.currentTimeMillis());
        insert(message, callback);
    }

    private void insert(Message message, ResultCallback<Message> callback) {
        synchronized (this) {
            if (!isPersisted(message.getContent())) {
                error(callback, ErrorCode.PARAMETER_ERROR);
                return;
            }
            store(message);
        }
        success(callback, copy(message));
    }

    /** Stored messages get their id; the message goes out only while connected, else it is kept as FAILED. */
    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData are ignored here. Rong uses them for the push notification that
        // a recipient who is not connected gets.
        final boolean sent;
        synchronized (this) {
            message.setMessageDirection(Message.MessageDirection.SEND);
            message.setSentTime(System.currentTimeMillis());
            sent = connected;
            message.setSentStatus(sent ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
            if (isPersisted(message.getContent())) {
                store(message);
            }
        }
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAttached(message);
                if (sent) {
                    callback.onSuccess(message);
                } else {
                    callback.onError(message, ErrorCode.RC_NET_CHANNEL_INVALID);
                }
            }
        });
    }

    /** Delivers null for a target that is not in the conversation list. */
    public void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        Conversation conversation;
        synchronized (this) {
            Entry entry = entries().get(key(type, targetId));
            conversation = entry == null || !entry.listed ? null : toConversation(entry);
        }
        success(callback, conversation);
    }

    /** Newest first (by the latest message's sent time). */
    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        List<Conversation> list = new ArrayList<>();
        synchronized (this) {
            for (Entry entry : entries().values()) {
                if (entry.listed) {
                    list.add(toConversation(entry));
                }
            }
        }
        Collections.sort(list, (o1, o2) -> Long.compare(o2.getSentTime(), o1.getSentTime()));
        success(callback, list);
    }

    /** Up to count messages older than oldestMessageId (-1: from the newest), newest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                   ResultCallback<List<Message>> callback) {
        List<Message> list = new ArrayList<>();
        synchronized (this) {
            Entry entry = entries().get(key(type, targetId));
            if (entry != null) {
                for (int i = entry.messages.size() - 1; i >= 0 && list.size() < count; i--) {
                    Message message = entry.messages.get(i);
                    if (oldestMessageId < 0 || message.getMessageId() < oldestMessageId) {
                        list.add(copy(message));
                    }
                }
            }
        }
        success(callback, list);
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        synchronized (this) {
            Entry entry = entries().get(key(type, targetId));
            if (entry != null) {
                for (Message message : entry.messages) {
                    if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                        message.setReceivedStatus(new Message.ReceivedStatus(message.getReceivedStatus().getFlag() | 1));
                    }
                }
            }
        }
        success(callback, true);
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        int total = 0;
        synchronized (this) {
            for (Entry entry : entries().values()) {
                if (entry.listed) {
                    total += unreadCount(entry);
                }
            }
        }
        success(callback, total);
    }

    /** Takes the conversation off the list (and its pin); its messages stay in the store. */
    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        boolean removed;
        synchronized (this) {
            Entry entry = entries().get(key(type, targetId));
            removed = entry != null && entry.listed;
            if (entry != null) {
                entry.listed = false;
                entry.top = false;
            }
        }
        success(callback, removed);
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop,
                                     ResultCallback<Boolean> callback) {
        synchronized (this) {
            Entry entry = entry(type, targetId);
            entry.top = isTop;
            entry.listed = true;
        }
        success(callback, true);
    }

    private Map<String, Entry> entries() {
        Map<String, Entry> entries = stores.get(user);
        if (entries == null) {
            entries = new LinkedHashMap<>();
            stores.put(user, entries);
        }
        return entries;
    }

    private Entry entry(Conversation.ConversationType type, String targetId) {
        Entry entry = entries().get(key(type, targetId));
        if (entry == null) {
            entry = new Entry(type, targetId);
            entries().put(key(type, targetId), entry);
        }
        return entry;
    }

    /** Gives the message its id and keeps a copy of it in its conversation, which joins the list; a stored message sent again keeps its id and place. */
    private void store(Message message) {
        Entry entry = entry(message.getConversationType(), message.getTargetId());
        entry.listed = true;
        for (int i = 0; i < entry.messages.size(); i++) {
            if (message.getMessageId() > 0 && entry.messages.get(i).getMessageId() == message.getMessageId()) {
                entry.messages.set(i, copy(message));
                return;
            }
        }
        message.setMessageId(nextMessageId++);
        entry.messages.add(copy(message));
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + ":" + targetId;
    }

    private static int flagOf(MessageContent content) {
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        return tag == null ? MessageTag.NONE : tag.flag();
    }

    private static boolean isPersisted(MessageContent content) {
        return (flagOf(content) & MessageTag.ISPERSISTED) != 0;
    }

    private static int unreadCount(Entry entry) {
        int unread = 0;
        for (Message message : entry.messages) {
            if (message.getMessageDirection() == Message.MessageDirection.RECEIVE
                    && !message.getReceivedStatus().isRead()
                    && (flagOf(message.getContent()) & MessageTag.ISCOUNTED) == MessageTag.ISCOUNTED) {
                unread++;
            }
        }
        return unread;
    }

    private static Conversation toConversation(Entry entry) {
        Conversation conversation = Conversation.obtain(entry.type, entry.targetId, null);
        conversation.setTop(entry.top);
        conversation.setUnreadMessageCount(unreadCount(entry));
        if (!entry.messages.isEmpty()) {
            Message latest = entry.messages.get(entry.messages.size() - 1);
            conversation.setLatestMessage(latest.getContent());
            conversation.setLatestMessageId(latest.getMessageId());
            conversation.setSentTime(latest.getSentTime());
            conversation.setReceivedTime(latest.getReceivedTime());
            conversation.setSenderUserId(latest.getSenderUserId());
        }
        return conversation;
    }

    private static Message copy(Message message) {
        Message copy = Message.obtain(message.getTargetId(), message.getConversationType(), message.getContent());
        copy.setMessageId(message.getMessageId());
        copy.setObjectName(message.getObjectName());
        copy.setMessageDirection(message.getMessageDirection());
        copy.setSenderUserId(message.getSenderUserId());
        copy.setReceivedStatus(message.getReceivedStatus());
        copy.setSentStatus(message.getSentStatus());
        copy.setReceivedTime(message.getReceivedTime());
        copy.setSentTime(message.getSentTime());
        return copy;
    }

    private static void deliver(final Message message, final int left, final boolean offline) {
        final OnReceiveMessageWrapperListener listener = receiveListener;
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // hasPackage is always false here, because every pending message goes out in the
                // one batch at connect. Rong sets it to true while more offline message packages
                // still wait on the server.
                listener.onReceived(message, left, false, offline);
            }
        });
    }

    private static <T> void success(final ResultCallback<T> callback, final T result) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private static void error(final ResultCallback<?> callback, final ErrorCode errorCode) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(errorCode);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
