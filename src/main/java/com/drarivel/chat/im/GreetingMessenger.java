/*
 * Picks a random greeting from a string-array resource, delivers it to one user and shows it as a
 * short toast. With a RongCloud token, it looks up the private conversation and, only if that
 * lookup succeeds, stores the text as an already-sent outgoing message. Without a token, it hands
 * the text to MessageSender. Each delivered path posts integer events 1 and 2, and storeOutgoing
 * is the shared insert-then-notify step.
 */
package com.drarivel.chat.im;

import android.content.Context;
import android.widget.Toast;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.model.MessageType;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.video.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.Random;

/**
 * Sends a random greeting as the first message to a baby.
 * 文件描述： 首次向宝宝发消息
 */
public final class GreetingMessenger {


  /**
   * Carries the array and the drawn index so the stored message and the toast use the very string
   * picked in sendGreeting.
   */
  static class HelloCallback extends RongIMClient.ResultCallback<Conversation> {

    final String[] messages;
    final int index;
    final /*NotNull*/ String babyId;

    HelloCallback(String[] messages, int index, String babyId) {
      this.messages = messages;
      this.index = index;
      this.babyId = babyId;
    }

    @Override
    public void onSuccess(Conversation conversation) {
      TextMessage textMessage = TextMessage.obtain(messages[index]);
      // Passing true posts events 1 and 2, as the other branch does.
      companion.storeOutgoing(babyId.toString(), textMessage, true);

      Toast.makeText(MeetCherryApp.getContext(), messages[index], Toast.LENGTH_SHORT).show();
    }

    /**
     * On failure nothing is stored, no events are posted and no toast appears.
     */
    @Override
    public void onError(RongIMClient.ErrorCode e) {
    }
  }


  public static final class Companion {
    private Companion() {
    }

    public final void sendGreeting(/*NotNull*/ String babyId) {
      Context context = MeetCherryApp.getContext();
      String[] messages= context.getResources().getStringArray(R.array.txt_hellos);
      // nextInt(length) gives 0 to length-1, so with three greetings the index is 0, 1 or 2; an
      // empty array makes nextInt throw.
      int index = new Random().nextInt(messages.length);

      if (UserSession.hasRongCloudToken()) {
        RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, babyId,
                new HelloCallback(messages, index, babyId));
      } else {
        MessageSender.send(MessageType.TEXT, true, babyId, messages[index]);
        EventBusHelper.postInteger(1);
        EventBusHelper.postInteger(2);
        Toast.makeText(MeetCherryApp.getContext(), messages[index], Toast.LENGTH_SHORT).show();
      }
    }

    public final void storeOutgoing(/*@NotNull*/ String receiverUserId, /*@NotNull*/ MessageContent message, boolean notifyUnread) {
      // Writes the message locally with status SENT and no completion callback.
      RongIMClient.getInstance().insertOutgoingMessage(Conversation.ConversationType.PRIVATE, receiverUserId, Message.SentStatus.SENT, message, null);
      if (notifyUnread) {
        EventBusHelper.postInteger(1);
        EventBusHelper.postInteger(2);
      }

    }
  }
  /**
   * The single instance reached from HelloCallback and storeMessage.
   */
  public static final Companion companion = new Companion();


  public static final void storeMessage(String receiverUserId, MessageContent message, boolean notifyUnread) {
    companion.storeOutgoing(receiverUserId, message, notifyUnread);
  }


}
