/*
 * Receives every RongCloud message through the one listener set in init and fans it out in order.
 * First, a custom message goes to the listeners registered for its domain. Next, every message is
 * posted on the event bus. Last, a message that is not CustomMessage signalling also posts the
 * integers 1 and 2 and raises a notification. sendMessage feeds messages made on this device
 * through the same domain dispatch without the bus or a notification. Listeners are kept per
 * domain in copy-on-write lists, so they may add or remove themselves while a message is being
 * dispatched.
 */
package com.drarivel.chat.im;

import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.manager.NotifyMgr;
import com.drarivel.chat.im.message.BaseCustomMessage;
import com.drarivel.chat.im.message.CustomMessage;
import com.drarivel.chat.im.message.ImCustomMessage;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The receive hub of the IM: registers the app's message types with RongCloud, hands every
 * received custom message to the listeners of its domain (VIDEO_CHAT, GIFT, CHAT_IN_VIDEO...),
 * posts each received message on the event bus and notifies the chat ones.
 */
public class ImManager {

    /**
     * A receiver of the custom messages of one domain.
     */
    public interface MessageListener {
        void onMessage(String domain, BaseCustomMessage msg);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The user liked a baby: that baby may answer with seduce messages (config chance).
         */
        public final void notifyLiked(long babyId) {
            SeduceManager.Companion.sendSeduceWithConfigChance(babyId);
        }
    }

    public static final Companion Companion = new Companion();

    private static final ImManager INSTANCE = new ImManager();

    /**
     * A domain's list is created under the map's lock in addListener and never removed from the
     * map, so removeListener and dispatch read it without taking that lock.
     */
    private final Map<String, List<MessageListener>> listeners = Collections.synchronizedMap(new HashMap<>());

    public static ImManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the app's message types and the receive listener; the app calls it once at start.
     */
    public void init() {
        RongIMClient.registerMessageType(CustomMessage.class);
        RongIMClient.registerMessageType(ImCustomMessage.class);
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                onMessageReceived(message, offline);
                return true;
            }
        });
    }

    public void addListener(String domain, MessageListener listener) {
        // Locks the synchronized map itself, so that two adds for a new domain cannot both see no
        // list and have one replace the other.
        synchronized (listeners) {
            List<MessageListener> list = listeners.get(domain);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(domain, list);
            }
            // Adding the same listener twice makes it get each message twice.
            list.add(listener);
        }
    }

    public void removeListener(String domain, MessageListener listener) {
        List<MessageListener> list = listeners.get(domain);
        if (list != null) {
            // Removes one occurrence; an unknown domain or listener is ignored.
            list.remove(listener);
        }
    }

    /**
     * Hands a message made on this device to the listeners of its domain as if it had been
     * received (offline: whether it counts as one that waited while offline).
     */
    public void sendMessage(MessageContent content, boolean offline) {
        // Any other content, such as a TextMessage, reaches no domain listener.
        if (content instanceof BaseCustomMessage) {
            BaseCustomMessage message = (BaseCustomMessage) content;
            // The flag is set on the message object itself, so every listener of the domain sees
            // the same value.
            message.isOffline = offline;
            dispatch(message);
        }
    }

    private void onMessageReceived(Message message, boolean offline) {
        sendMessage(message.getContent(), offline);
        // Posted for every message, custom or not, after the domain listeners have run.
        EventBusHelper.postMessage(message, true);
        // signalling (CustomMessage) is neither stored nor shown in a chat
        if (!(message.getContent() instanceof CustomMessage)) {
            EventBusHelper.postInteger(1);
            EventBusHelper.postInteger(2);
            NotifyMgr.notifyNewMessage(message);
        }
    }

    private void dispatch(BaseCustomMessage message) {
        List<MessageListener> list = listeners.get(message.getDomain());
        // A null list means no listener was ever added for this domain.
        if (list == null) {
            return;
        }
        // The iterator works on a snapshot, so a listener that removes itself inside onMessage
        // does not disturb this loop.
        for (MessageListener listener : list) {
            listener.onMessage(message.getDomain(), message);
        }
    }
}
