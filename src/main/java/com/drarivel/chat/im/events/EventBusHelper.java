package com.drarivel.chat.im.events;

import com.drarivel.chat.im.manager.MessageRouter;
import com.drarivel.chat.utils.thread.ThreadUtils;

import io.rong.imlib.model.Message;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

    public static void postInteger(Integer object) {
        EventBus.getDefault().post(object);
    }
    public static void register(Object object) {
        EventBus.getDefault().register(object);
    }

    public static void postMessage(Message message, boolean incoming) {
        EventBus.getDefault().post(message);
        // The message is posted first. reportSeduceEvent is then handed to ThreadUtils.execute
        // with the same targetId, content and incoming flag.
        ThreadUtils.execute(() -> {
            MessageRouter.reportSeduceEvent(message.getTargetId(),message.getContent(),incoming);
        });
    }

    public static void unregister(Object object) {
        EventBus.getDefault().unregister(object);
    }
}
