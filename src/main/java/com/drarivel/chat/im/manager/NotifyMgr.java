/*
 * Shows a system notification for an incoming IM message while the app is in the background and
 * outside order time, and opens the matching conversation when it is tapped. notifyNewMessage
 * filters the message, then loads the sender's profile and a 40dp avatar. showNotification then
 * builds a custom RemoteViews whose text is chosen through MessageRouter.dispatchMessage. Tapping
 * fires a broadcast carrying the Message to NotifyBroadcastReceiver, which looks up or creates the
 * conversation and launches the conversation screen. The target id, parsed as an int, serves as
 * both notification id and PendingIntent request code, so a newer message from the same target
 * replaces the older notification.
 */
package com.drarivel.chat.im.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.greendao.RongUserBean;
import com.drarivel.chat.greendao.RongUserRepository;
import com.drarivel.chat.im.ConversationCherryActivity;
import com.drarivel.chat.im.model.ConversationWrapper;
import com.drarivel.chat.im.message.BaseCustomMessage;
import com.drarivel.chat.im.message.GiftMessage;
import com.drarivel.chat.im.message.IMDispatcher;
import com.drarivel.chat.im.message.MatchMessage;
import com.drarivel.chat.im.events.ImageLoader;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.video.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知消息展示和业务
 */
public class NotifyMgr {

    /**
     * A sender id of "-1" is treated as missing. For a custom message, a missing id is then read
     * from the "userId" field of its JSON body. optString gives an empty string when that field is
     * absent, and a JSON parse error leaves the id empty.
     */
    private static String getSenderId(Message message) {
        String userId = message.getSenderUserId();
        if (TextUtils.equals(userId, "-1")) {
            userId = "";
        }
        if (TextUtils.isEmpty(userId) && message.getContent() instanceof BaseCustomMessage) {
            try {
                BaseCustomMessage msg = (BaseCustomMessage) message.getContent();
                JSONObject jsonObject = new JSONObject(msg.mBody);
                userId = jsonObject.optString("userId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userId;
    }

    /**
     * Expects the id that showNotification posts with, which is the target id parsed as an int, so
     * this removes the notification for that target.
     */
    public static void cancelNotification(int msgId) {
        NotificationManager notifyMgr = (NotificationManager) MeetCherryApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(msgId);
    }

    /**
     * Registers the channel the builder posts to, because on API 26 and above a notification on an
     * unregistered channel is not shown. Registering an existing id again is allowed, so
     * showNotification can call this on every post.
     */
    private static void createNotificationChannel(NotificationManager notifyMgr, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "DN_CHANNEL_NAME";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            if (notifyMgr != null) {
                notifyMgr.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Uses the female default avatar, or the male one when UserSession.isBaby() is true. The
     * bitmap is decoded anew on each call.
     */
    private static Bitmap getDefaultHeadBitmap() {
        int id = R.drawable.meet_default_header_icon_female;
        if (UserSession.isBaby()) {
            id = R.drawable.meet_default_header_icon_male;
        }
        return BitmapFactory.decodeResource(MeetCherryApp.getInstance().getResources(), id);
    }

    /**
     * Precondition: the target id must be a decimal int string. It is parsed with Integer.parseInt
     * for both the request code and the notification id, so a non-numeric id throws
     * NumberFormatException.
     */
    private static void showNotification(Message message, String name, Bitmap bitmap) {
        // Set up the pending intent
        Intent resultIntent = new Intent(MeetCherryApp.getInstance(), NotifyMgr.NotifyBroadcastReceiver.class);
        // The whole Message is parcelled into the intent under the key "NotifyMgr", which
        // NotifyBroadcastReceiver reads back.
        resultIntent.putExtra("NotifyMgr", message);
        // With FLAG_UPDATE_CURRENT, a second message for the same target reuses this PendingIntent
        // with the newer extras, so a tap opens with the latest message. FLAG_IMMUTABLE stops the
        // receiving side from changing the intent.
        PendingIntent resultPendingIntent =
                PendingIntent.getBroadcast(MeetCherryApp.getInstance(), Integer.parseInt(message.getTargetId()),
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = buildRemoteViews(message, name, bitmap);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(MeetCherryApp.getInstance() ,"DN_CHANNEL_ID");

        mBuilder.setContent(contentView);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Set pending intent
        mBuilder.setContentIntent(resultPendingIntent);

        // High priority together with DEFAULT_ALL asks for sound, vibration and lights.
        // Auto-cancel removes the notification once it is tapped, and secret visibility hides it
        // on a secure lock screen.
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        mBuilder.setAutoCancel(true);

        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationManager notifyMgr = (NotificationManager)MeetCherryApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // The channel is created just before notify, with the same id given to the builder, so on
        // API 26+ it exists when the notification is posted.
        createNotificationChannel(notifyMgr, "DN_CHANNEL_ID");
        notifyMgr.notify(Integer.parseInt(message.getTargetId()), notification);
    }

    /**
     * Any content that is not a BaseCustomMessage, such as text, image or voice, is always
     * notifiable. A custom message qualifies only for the gift IM subtype, the two match subtypes,
     * the five video status subtypes and the four seduce subtypes. Any other domain or subtype
     * returns false and no notification is shown.
     */
    private static boolean isNotifiable(Message message) {
        MessageContent messageContent = message.getContent();
        if (messageContent instanceof BaseCustomMessage) {
            BaseCustomMessage customMessage = ((BaseCustomMessage) messageContent);
            String domain = customMessage.getDomain();
            String subtype = customMessage.getSubType();
            if (MessageConst.DOMAIN_GIFT.equals(domain)) {
                if (MessageConst.SUBTYPE_GIFT_IM.equals(subtype)) {
                    return true;
                }
            } else if (MessageConst.DOMAIN_MATCH.equals(domain)) {
                if (MessageConst.SUBTYPE_MATCH_USER.equals(subtype)) {
                    // 匹配用户
                    return true;
                }
                if (MessageConst.SUBTYPE_MATCH_BAOBAO.equals(subtype)) {
                    return true;
                }
            } else if (MessageConst.DOMAIN_VIDEO.equals(domain)) {
                if (MessageConst.SUBTYPE_VIDEO_TIMEOUT.equals(subtype)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_VIDEO_BUSY.equals(subtype)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_PEER_REJECT.equals(subtype)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_CALLING_CANCEL.equals(subtype)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_VIDEO_END.equals(subtype)) {
                    return true;
                }
            }
            if (MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                if (MessageConst.SUBTYPE_SEDUCE_VIDEO.equals(subtype)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_SEDUCE_CALL.equals(subtype)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_SEDUCE_VOICE.equals(subtype) || MessageConst.SUBTYPE_SEDUCE_IMG.equals(subtype)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Fills notify_im_layout with the avatar and sender name, then lets dispatchMessage pick the
     * body text. Its callbacks run synchronously, so the views are complete when this returns.
     * Content that matches no callback leaves the body text unset.
     */
    private static RemoteViews buildRemoteViews(Message message, String name, Bitmap bitmapRes) {
        final RemoteViews remoteViews = new RemoteViews("com.drarivel.video", R.layout.notify_im_layout);
        MessageContent messageContent = message.getContent();
        remoteViews.setImageViewBitmap(R.id.im_notify_icon, bitmapRes);
        remoteViews.setTextViewText(R.id.im_notify_title, name);

        MessageRouter.dispatchMessage(messageContent, new IMDispatcher() {
            @Override
            public void giftIm(GiftMessage msg) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_gift_str));
            }

            @Override
            public void imageMgs(ImageMessage msg) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_img_str));
            }

            @Override
            public void matchBaoBao(MatchMessage msg) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_match_str));
            }

            @Override
            public void matchUser(MatchMessage msg) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_match_str));
            }

            @Override
            public void seduceCall() {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_video_status_str));
            }

            @Override
            public void seduceImage(String url) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_img_str));
            }

            @Override
            public void seduceVideo(String url) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_video_str));
            }

            @Override
            public void seduceVoice(String url, int duration) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_auto_str));
            }

            @Override
            public void textMgs(TextMessage msg) {
                // Plain text shows its own content; every other case here shows a fixed string
                // resource, except videoEnd.
                remoteViews.setTextViewText(R.id.im_notify_content, msg.getContent());
            }

            @Override
            public void videoBusy(String content) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_conversation_busy));
            }

            @Override
            public void videoCancel(String content) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_video_status_str));
            }

            @Override
            public void videoEnd(String content) {
                // The body here is the formatted call duration, or "0" when the status body did
                // not parse.
                remoteViews.setTextViewText(R.id.im_notify_content, content);
            }

            @Override
            public void videoReject(String content) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_conversation_reject));
            }

            @Override
            public void videoTimeout(String content) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_time_out_str));
            }

            @Override
            public void voiceMgs(VoiceMessage msg) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetCherryApp.getInstance().getString(R.string.meet_notify_auto_str));
            }
        });
        return remoteViews;
    }

    /**
     * Each gate returns silently, so no notification is shown inside order time, while the app is
     * in the foreground, for a null message, or for content that isNotifiable rejects. The session
     * and foreground checks run before the null check.
     */
    public static void notifyNewMessage(final Message message) {
        // 是否在有效订单中
        if (!UserSession.isOutsideOrderTime()) {
            return;
        }

        if (ActivityStack.isAppForeground()) {
            return;
        }

        if (message == null) {
            return;
        }

        if (!isNotifiable(message)) {
            return;
        }


        // The notification is posted asynchronously from the profile callbacks. On success the
        // avatar is loaded resized to a 40dp square, and a failed avatar load falls back to the
        // default head. A failed profile load shows the default head with an empty name.
        RongUserRepository.loadRongUser(getSenderId(message), true, new RongUserRepository.RongUserCallback() {
            @Override
            public void onSuccess(final RongUserBean user) {
                final int size = DisplayUtils.dpToPx(40);
                ImageLoader.ImageLoaderCompanion.loadBitmapResized(user.getUserIcon(), MeetCherryApp.getInstance(), size, size,
                        new Function1<Bitmap, Unit>() {
                            @Override
                            public Unit invoke(Bitmap bitmap) {
                                showNotification(message, user.getUserName(), bitmap);
                                return null;
                            }
                        }, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                showNotification(message, user.getUserName(), getDefaultHeadBitmap());
                                return null;
                            }
                        });
            }

            @Override
            public void onError() {
                showNotification(message, "", getDefaultHeadBitmap());
            }
        });
    }

    /**
     * Handles the tap broadcast by looking up the conversation asynchronously. If the IM client
     * has none for this type and target, a new one is obtained so the screen can still open. On
     * error nothing happens, so that tap opens no screen.
     */
    public static class NotifyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final Message message = intent.getParcelableExtra("NotifyMgr");
            RongIMClient.getInstance().getConversation(message.getConversationType(), message.getTargetId(), new RongIMClient.ResultCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    if (conversation == null) {
                        conversation = Conversation.obtain(message.getConversationType(), message.getTargetId(), "NotifyMgr");
                    }
                    ConversationCherryActivity.launch(context, new ConversationWrapper(conversation), "NotifyMgr");
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
        }
    }
}
