/*
 * Gives the app one place to write and read chat rows in the local greenDAO table, and to open the
 * RongCloud connection. Local rows are grouped by targetId and ordered by id, and every per-target
 * read goes through rows(). toMessage turns a row back into a RongCloud Message, so the screens
 * treat local and RongCloud messages alike. The pin and read flags are stored on each row of a
 * conversation, so changing them rewrites all of its rows in one transaction. The connect methods
 * obtain a token and hand it to RongIMClient; the connection result is logged, not returned.
 */
package com.drarivel.chat.im;

import android.text.TextUtils;

import com.drarivel.chat.greendao.DbManager;
import com.drarivel.chat.greendao.MessageBean;
import com.drarivel.chat.greendao.MessageBeanDao;
import com.drarivel.chat.im.message.ImCustomMessage;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.im.model.ChatConversation;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.im.model.MessageType;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.api.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The RongCloud connection of the logged-in user, and the local message store (MessageBean rows)
 * used when the user has no RongCloud token: greetings and seduce messages are kept there and read
 * back as io.rong Message objects.
 */
public class MessageSender {

    private static final String TAG = "MessageSender";

    /**
     * Stores one message for targetId: isSend true for a message of this user (stored as read),
     * false for one from the peer (unread). payload is the text, or the body of the custom message.
     */
    public static void send(MessageType type, boolean isSend, String targetId, String payload) {
        // The sent time and the received time are both set to this moment.
        long now = System.currentTimeMillis();
        MessageBean bean = new MessageBean();
        bean.setTargetId(targetId);
        bean.setMsgType(type.name());
        // a new row keeps the conversation's pin
        List<MessageBean> rows = rows(targetId);
        // Reads the pin from the newest existing row, the last one since rows are ordered by id; a
        // target with no rows yet starts unpinned.
        bean.setTop(!rows.isEmpty() && rows.get(rows.size() - 1).isTop());
        // Own messages are stored as read, so getLocalConversations never counts them as unread.
        bean.setRead(isSend);
        bean.setSentTime(now);
        bean.setReceivedTime(now);
        bean.setSend(isSend);
        bean.setMessageJson(payload);
        // The insert assigns the row id, which toMessage later turns into the message id.
        dao().insert(bean);
    }

    public static void markRead(String targetId) {
        // Marks every row of the target, including sent and already read ones, and writes them
        // back in one transaction; an unknown targetId updates nothing.
        List<MessageBean> rows = rows(targetId);
        for (MessageBean bean : rows) {
            bean.setRead(true);
        }
        dao().updateInTx(rows);
    }

    /**
     * The stored messages of targetId, oldest first.
     */
    public static List<Message> loadLocal(String targetId) {
        List<Message> messages = new ArrayList<>();
        for (MessageBean bean : rows(targetId)) {
            messages.add(toMessage(bean));
        }
        return messages;
    }

    public static void removeConversation(String targetId) {
        // Deletes every row of the target in one transaction; the next message stored for it
        // starts a new, unpinned conversation, because send finds no row to copy the pin from.
        dao().deleteInTx(rows(targetId));
    }

    public static void setConversationTop(String targetId, boolean top) {
        // The pin is kept on every row, so that send can copy it from the newest one and
        // getLocalConversations can read it from the latest.
        List<MessageBean> rows = rows(targetId);
        for (MessageBean bean : rows) {
            bean.setTop(top);
        }
        dao().updateInTx(rows);
    }

    /**
     * One conversation per stored target, newest first, with its unread count and latest message.
     */
    public static List<ConversationInfo> getLocalConversations() {
        Map<String, MessageBean> latest = new LinkedHashMap<>();
        Map<String, Integer> unread = new LinkedHashMap<>();
        // Walks all rows oldest first, so the last put for a target leaves its newest row in
        // latest; a repeated put keeps the key's first position, and the sort below sets the final
        // order anyway.
        for (MessageBean bean : dao().queryBuilder().orderAsc(MessageBeanDao.Properties.Id).list()) {
            latest.put(bean.getTargetId(), bean);
            int count = unread.containsKey(bean.getTargetId()) ? unread.get(bean.getTargetId()) : 0;
            // Counts only peer rows not yet read. For example, rows for one target that are
            // received-unread, sent and received-read give an unread count of 1.
            unread.put(bean.getTargetId(), !bean.isSend() && !bean.isRead() ? count + 1 : count);
        }
        List<ConversationInfo> conversations = new ArrayList<>();
        for (MessageBean bean : latest.values()) {
            // The pin and time come from the newest row of each target.
            conversations.add(new ChatConversation(bean.getTargetId(), bean.isTop(), unread.get(bean.getTargetId()),
                    toMessage(bean).getContent(), bean.getSentTime()));
        }
        // Sorted by the last message time only, newest first; pinned conversations are not moved
        // up here.
        Collections.sort(conversations, (o1, o2) -> Long.compare(o2.getSentTime(), o1.getSentTime()));
        return conversations;
    }

    /**
     * For a user without a RongCloud token: asks the server to register one, keeps it in the
     * session and connects with it.
     */
    public static void connect() {
        // The request runs on the io scheduler and the answer is handled on the main thread;
        // errors go to SimpleObserver.
        RetrofitClient.createService(UserApi.class)
                .registerRongCloud()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse<UserInfo>>() {
                    @Override
                    public void onNext(GenericResponse<UserInfo> response) {
                        UserInfo user = UserSession.getCurrentUser();
                        // Stops without saving when the call failed, the server gave no token, or
                        // no user is signed in any more, for example after a logout during the
                        // request.
                        if (!response.isSuccess() || response.result == null || user == null
                                || TextUtils.isEmpty(response.result.getRongCloudTk())) {
                            return;
                        }
                        user.setRongCloudTk(response.result.getRongCloudTk());
                        // The updated user is stored in the session before connecting.
                        UserSession.saveUserKeepingTokens(user, true);
                        connect(user.getRongCloudTk());
                    }
                });
    }

    /**
     * Connects RongCloud with the user's token; an empty token (a user without one) leaves the
     * local store in use.
     */
    public static void connect(String token) {
        // TextUtils.isEmpty covers null too, so a null or empty token returns before any RongCloud
        // call.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                Logger.logDebug(TAG, "connected " + userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Logger.logDebug(TAG, "connect failed " + errorCode);
            }
        });
    }

    /**
     * After a login: the session now holds the user's auth key and RongCloud token, and messaging
     * connects for that user.
     */
    public static void setAuthKey(String authKey) {
        // Reads the token from UserSession, so the login must have saved the session before this
        // call.
        connect(UserSession.getRongCloudToken());
    }

    /**
     * A user who became VIP without a RongCloud token gets one.
     */
    public static void onVipActivated() {
        // The connection follows asynchronously, once the server answers the registration request.
        connect();
    }

    private static MessageBeanDao dao() {
        // Gets the DB session on each call, so DbManager.init must already have run, as it does
        // early in MeetCherryApp.onCreate.
        return DbManager.getSession().getMessageBeanDao();
    }

    private static List<MessageBean> rows(String targetId) {
        // Ordered by ascending id; send's pin lookup and loadLocal's oldest-first order depend on
        // this.
        return dao().queryBuilder().where(MessageBeanDao.Properties.TargetId.eq(targetId))
                .orderAsc(MessageBeanDao.Properties.Id).list();
    }

    private static Message toMessage(MessageBean bean) {
        MessageContent content;
        // The stored name comes from type.name() in send; valueOf throws IllegalArgumentException
        // for a name that matches no constant.
        switch (MessageType.valueOf(bean.getMsgType())) {
            case SEDUCE_TEXT:
                // A seduce text is rebuilt as a plain TextMessage, with SUBTYPE_SEDUCE_TEXT in its
                // extra to tell it apart from an ordinary text.
                TextMessage text = TextMessage.obtain(bean.getMessageJson());
                text.setExtra(MessageConst.SUBTYPE_SEDUCE_TEXT);
                content = text;
                break;
            case SEDUCE_AUDIO:
                // Each media kind is rebuilt as an ImCustomMessage in DOMAIN_SEDUCE that carries
                // the stored body unchanged; only the subtype differs from case to case.
                content = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, MessageConst.SUBTYPE_SEDUCE_VOICE, bean.getMessageJson());
                break;
            case SEDUCE_VIDEO:
                content = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, MessageConst.SUBTYPE_SEDUCE_VIDEO, bean.getMessageJson());
                break;
            case SEDUCE_IMAGE:
                content = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, MessageConst.SUBTYPE_SEDUCE_IMG, bean.getMessageJson());
                break;
            case SEDUCE_CALL_CANCEL:
                content = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, MessageConst.SUBTYPE_SEDUCE_CALL, bean.getMessageJson());
                break;
            default:
                // Any other type, plain text included, becomes a TextMessage of the stored
                // payload.
                content = TextMessage.obtain(bean.getMessageJson());
                break;
        }
        Message message = Message.obtain(bean.getTargetId(), Conversation.ConversationType.PRIVATE, content);
        // Local ids are negative: the chat screen sends them to RongCloud history paging as 0,
        // which gives no older RongCloud page, so nothing is loaded twice.
        message.setMessageId(-bean.getId().intValue());
        message.setMessageDirection(bean.isSend() ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE);
        // A received row names the peer as sender, so the chat shows it on the peer's side.
        message.setSenderUserId(bean.isSend() ? UserSession.getUserId() : bean.getTargetId());
        message.setSentStatus(bean.isSend() ? Message.SentStatus.SENT : Message.SentStatus.RECEIVED);
        // The row's read flag becomes the received status: 1 when read, 0 when unread.
        message.setReceivedStatus(new Message.ReceivedStatus(bean.isRead() ? 1 : 0));
        message.setSentTime(bean.getSentTime());
        message.setReceivedTime(bean.getReceivedTime());
        return message;
    }
}
