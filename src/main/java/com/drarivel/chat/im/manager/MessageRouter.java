/*
 * Routes Rong IM message content to IMDispatcher callbacks by its class, its extra field and, for
 * custom messages, its domain and subtype. It also offers two classification helpers built on the
 * same MessageConst values. dispatchMessage is the shared switch: reportSeduceEvent gives it an
 * anonymous dispatcher that reports seduce events or may start a seduce video call, and NotifyMgr
 * gives it one that fills in notification text. The class holds no state and every method is
 * static.
 */
package com.drarivel.chat.im.manager;

import android.app.Activity;

import com.drarivel.chat.im.VideoCallDispatcher;
import com.drarivel.chat.im.message.BaseCustomMessage;
import com.drarivel.chat.im.message.GiftMessage;
import com.drarivel.chat.im.message.IMDispatcher;
import com.drarivel.chat.im.message.IMVideoMessage;
import com.drarivel.chat.im.message.IMVideoStatusMessage;
import com.drarivel.chat.im.message.IMVoiceMessage;
import com.drarivel.chat.im.message.ImCustomMessage;
import com.drarivel.chat.im.message.MatchMessage;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.VideoChatConfig;
import com.drarivel.chat.ui.VideoChatLauncher;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;
import com.drarivel.chat.ui.videochat.CallType;
import com.drarivel.chat.utils.CommonConfigUtil;
import com.drarivel.chat.utils.TimeUtils;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.JsonUtils;
import com.drarivel.chat.vip.VipManager;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.HashMap;
import java.util.Map;

public class MessageRouter {

    /**
     * Calls at most one dispatcher callback, synchronously, before returning, so a caller can read
     * whatever its callback set right after the call. Content that matches no branch (an unknown
     * class, domain or subtype) triggers no callback. The built-in Text, Image and Voice classes
     * are tested before BaseCustomMessage.
     */
    public static void dispatchMessage(MessageContent content, IMDispatcher dispatcher) {
        if (content instanceof TextMessage) {
            dispatcher.textMgs((TextMessage) content);
        } else if (content instanceof ImageMessage) {
            ImageMessage message = (ImageMessage) content;
            // An image whose extra equals the seduce image subtype goes to seduceImage with its
            // media URL as a string. Any other image, including one with a null extra, goes to
            // imageMgs.
            if (MessageConst.SUBTYPE_SEDUCE_IMG.equals(message.getExtra())) {
                dispatcher.seduceImage(message.getMediaUrl().toString());
            } else {
                dispatcher.imageMgs(message);
            }
        } else if (content instanceof VoiceMessage) {
            VoiceMessage msg = (VoiceMessage) content;
            // Voice follows the same split: a seduce-tagged voice passes its URI string and
            // duration to seduceVoice, and others go to voiceMgs.
            if (MessageConst.SUBTYPE_SEDUCE_VOICE.equals(msg.getExtra())) {
                dispatcher.seduceVoice(msg.getUri().toString(), msg.getDuration());
            } else {
                dispatcher.voiceMgs(msg);
            }
        }  else if (content instanceof BaseCustomMessage) {
            BaseCustomMessage customMessage = (BaseCustomMessage) content;
            String domain = customMessage.getDomain();
            String subtype = customMessage.getSubType();
            String body = customMessage.getBody();
            // Custom messages are matched by domain first, then by subtype. A gift is forwarded
            // only for the IM gift subtype.
            if (MessageConst.DOMAIN_GIFT.equals(domain)) {
                if (MessageConst.SUBTYPE_GIFT_IM.equals(subtype)) {
                    dispatcher.giftIm(JsonUtils.fromJson(body, GiftMessage.class));
                }
            } else if (MessageConst.DOMAIN_MATCH.equals(domain)) {
                // The body is parsed before the subtype is checked, so it is parsed even when
                // neither match subtype applies and no callback runs.
                MatchMessage matchMessage = JsonUtils.fromJson(body, MatchMessage.class);
                if (MessageConst.SUBTYPE_MATCH_USER.equals(subtype)) {
                    // 匹配用户
                    dispatcher.matchUser(matchMessage);
                } else if (MessageConst.SUBTYPE_MATCH_BAOBAO.equals(subtype)) {
                    dispatcher.matchBaoBao(matchMessage);
                }
            } else if (MessageConst.DOMAIN_VIDEO.equals(domain)) {
                if (MessageConst.SUBTYPE_VIDEO_TIMEOUT.equals(subtype)) {
                    dispatcher.videoTimeout("");
                } else if (MessageConst.SUBTYPE_VIDEO_BUSY.equals(subtype)) {
                    dispatcher.videoBusy("");
                } else if (MessageConst.SUBTYPE_PEER_REJECT.equals(subtype)) {
                    dispatcher.videoReject("");
                } else if (MessageConst.SUBTYPE_CALLING_CANCEL.equals(subtype)) {
                    dispatcher.videoCancel("");
                } else if (MessageConst.SUBTYPE_VIDEO_END.equals(subtype)) {
                    IMVideoStatusMessage videoStatusMessage = JsonUtils.fromJson(body, IMVideoStatusMessage.class);
                    // If the body does not parse to a status message, videoEnd still fires, with
                    // "0". Otherwise the duration field is formatted by TimeUtils.
                    String duration = "0";
                    if (videoStatusMessage != null) {
                        duration = TimeUtils.formatDuration(videoStatusMessage.getDuration());
                    }
                    dispatcher.videoEnd(duration);
                }
            } else if (MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                if (MessageConst.SUBTYPE_SEDUCE_VIDEO.equals(subtype)) {
                    IMVideoMessage imVideoMessage = JsonUtils.fromJson(body, IMVideoMessage.class);
                    dispatcher.seduceVideo(imVideoMessage.getImage());
                } else if (MessageConst.SUBTYPE_SEDUCE_CALL.equals(subtype)) {
                    dispatcher.seduceCall();
                } else if (MessageConst.SUBTYPE_SEDUCE_IMG.equals(subtype)) {
                    // For a custom seduce image the raw body string itself is passed as the URL,
                    // unlike the ImageMessage path above, which passes the media URL.
                    dispatcher.seduceImage(body);
                } else if (MessageConst.SUBTYPE_SEDUCE_VOICE.equals(subtype)) {
                    final IMVoiceMessage voiceMessage = JsonUtils.fromJson(body, IMVoiceMessage.class);
                    dispatcher.seduceVoice(voiceMessage.url, voiceMessage.duration);
                }
            }
        }
    }

    /**
     * Reports seduce image, video and voice content, and seduce-tagged text, each with the baby id
     * under cr_baby_id. For a seduce call message it may start a video call instead. Callbacks not
     * overridden here keep IMDispatcher's own behaviour.
     */
    public static void reportSeduceEvent(final String babyId, MessageContent messageContent, final boolean onMessageIncoming) {
        dispatchMessage(messageContent, new IMDispatcher() {
            @Override
            public void seduceCall() {
                // For an incoming message the whole call path is skipped, so only the non-incoming
                // case can launch a call.
                if (onMessageIncoming) {
                    return;
                }

                // Stops when inside order time with the app in the background, or whenever the
                // video chat screen is already on top. Outside order time, the background state
                // does not matter.
                Activity topActivity = ActivityStack.getTopActivity();
                if ((!UserSession.isOutsideOrderTime() && !ActivityStack.isAppForeground())
                        || topActivity instanceof VideoChatCherryActivity) {
                    return;
                }

                // A user who can already afford a call is not prompted: with a price of 60, a
                // balance of 60 or more returns here, while 59 continues. Without a config the
                // balance check is skipped.
                VideoChatConfig videoChatConfig = CommonConfigUtil.getCommonConfig();
                if (videoChatConfig != null) {
                    if (UserSession.getBalance() >= videoChatConfig.videoChatPrice) {
                        return;
                    }
                }

                // It also stops when VipManager reports enabled or when VideoCallDispatcher
                // refuses a BEINGCALL_SEDUCE call. Only after every check passes is the call
                // screen started for the baby id.
                if (VipManager.getInstance().isEnabled()) {
                    return;
                }

                if (!VideoCallDispatcher.canStartCall(CallType.BEINGCALL_SEDUCE)) {
                    return;
                }

                VideoChatLauncher.startVideoChat(babyId, "", false, false, CallType.BEINGCALL_SEDUCE);
            }

            @Override
            public void seduceImage(String url) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cr_baby_id", babyId);
                EventTracker.reportEvent("", params);
            }

            @Override
            public void seduceVideo(String url) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cr_baby_id", babyId);
                EventTracker.reportEvent("", params);
            }

            @Override
            public void seduceVoice(String url, int duration) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cr_baby_id", babyId);
                EventTracker.reportEvent("", params);
            }

            @Override
            public void textMgs(TextMessage msg) {
                // dispatchMessage sends every text message here, so the seduce text extra is
                // checked locally and plain text reports nothing.
                if (MessageConst.SUBTYPE_SEDUCE_TEXT.equals(msg.getExtra())) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cr_baby_id", babyId);
                    EventTracker.reportEvent("", params);
                }
            }
        });
    }

    /**
     * True for seduce-tagged text, image and voice, and for custom seduce-domain video, image and
     * voice subtypes. A null message or null content gives false. A custom seduce call is not
     * counted here, although dispatchMessage does route it to seduceCall.
     */
    public static boolean isSeduceMessage(Message message) {
        if (message == null) {
            return false;
        }
        MessageContent content = message.getContent();
        if (content == null) {
            return false;
        }
        if (content instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) content;
            return MessageConst.SUBTYPE_SEDUCE_TEXT.equals(textMessage.getExtra());
        }

        if (content instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) content;
            return MessageConst.SUBTYPE_SEDUCE_IMG.equals(imageMessage.getExtra());
        }

        if (content instanceof VoiceMessage) {
            VoiceMessage voiceMessage = (VoiceMessage) content;
            return MessageConst.SUBTYPE_SEDUCE_VOICE.equals(voiceMessage.getExtra());
        }

        if (content instanceof BaseCustomMessage) {
            BaseCustomMessage customMessage = (BaseCustomMessage) content;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            if (MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                if (MessageConst.SUBTYPE_SEDUCE_VIDEO.equals(subType) || MessageConst.SUBTYPE_SEDUCE_IMG.equals(subType) || MessageConst.SUBTYPE_SEDUCE_VOICE.equals(subType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests for ImCustomMessage rather than BaseCustomMessage. The flag is only ever set to true:
     * for a video-domain calling cancel or a seduce-domain seduce call. Any other content,
     * including null, returns false.
     */
    public static boolean isCallCancelMessage(MessageContent messageContent) {
        boolean isCallCancelMessage = false;
        if (messageContent instanceof ImCustomMessage) {
            ImCustomMessage customMessage = (ImCustomMessage) messageContent;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            if (MessageConst.DOMAIN_VIDEO.equals(domain)) {
                if (MessageConst.SUBTYPE_CALLING_CANCEL.equals(subType)) {
                    // 邀请人挂断
                    isCallCancelMessage = true;
                }
            }

            if (MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                if (MessageConst.SUBTYPE_SEDUCE_CALL.equals(subType)) {
                    isCallCancelMessage = true;
                }
            }
        }
        return isCallCancelMessage;
    }
}
