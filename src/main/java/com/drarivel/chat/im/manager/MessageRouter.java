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

    public static void dispatchMessage(MessageContent content, IMDispatcher dispatcher) {
        if (content instanceof TextMessage) {
            dispatcher.textMgs((TextMessage) content);
        } else if (content instanceof ImageMessage) {
            ImageMessage message = (ImageMessage) content;
            if ("7005".equals(message.getExtra())) {
                dispatcher.seduceImage(message.getMediaUrl().toString());
            } else {
                dispatcher.imageMgs(message);
            }
        } else if (content instanceof VoiceMessage) {
            VoiceMessage msg = (VoiceMessage) content;
            if ("7004".equals(msg.getExtra())) {
                dispatcher.seduceVoice(msg.getUri().toString(), msg.getDuration());
            } else {
                dispatcher.voiceMgs(msg);
            }
        }  else if (content instanceof BaseCustomMessage) {
            BaseCustomMessage customMessage = (BaseCustomMessage) content;
            String domain = customMessage.getDomain();
            String subtype = customMessage.getSubType();
            String body = customMessage.getBody();
            if ("GIFT".equals(domain)) {
                if ("1001".equals(subtype)) {
                    dispatcher.giftIm(JsonUtils.fromJson(body, GiftMessage.class));
                }
            } else if ("MATCH".equals(domain)) {
                MatchMessage matchMessage = JsonUtils.fromJson(body, MatchMessage.class);
                if ("2002".equals(subtype)) {
                    // 匹配用户
                    dispatcher.matchUser(matchMessage);
                } else if ("2001".equals(subtype)) {
                    dispatcher.matchBaoBao(matchMessage);
                }
            } else if ("VIDEO_CHAT".equals(domain)) {
                if ("3001".equals(subtype)) {
                    dispatcher.videoTimeout("");
                } else if ("3003".equals(subtype)) {
                    dispatcher.videoBusy("");
                } else if ("3012".equals(subtype)) {
                    dispatcher.videoReject("");
                } else if ("3013".equals(subtype)) {
                    dispatcher.videoCancel("");
                } else if ("3014".equals(subtype)) {
                    IMVideoStatusMessage videoStatusMessage = JsonUtils.fromJson(body, IMVideoStatusMessage.class);
                    String duration = "0";
                    if (videoStatusMessage != null) {
                        duration = TimeUtils.formatDuration(videoStatusMessage.getDuration());
                    }
                    dispatcher.videoEnd(duration);
                }
            } else if ("SEDUCE".equals(domain)) {
                if ("7001".equals(subtype)) {
                    IMVideoMessage imVideoMessage = JsonUtils.fromJson(body, IMVideoMessage.class);
                    dispatcher.seduceVideo(imVideoMessage.getImage());
                } else if ("7002".equals(subtype)) {
                    dispatcher.seduceCall();
                } else if ("7005".equals(subtype)) {
                    dispatcher.seduceImage(body);
                } else if ("7004".equals(subtype)) {
                    final IMVoiceMessage voiceMessage = JsonUtils.fromJson(body, IMVoiceMessage.class);
                    dispatcher.seduceVoice(voiceMessage.url, voiceMessage.duration);
                }
            }
        }
    }

    public static void reportSeduceEvent(final String babyId, MessageContent messageContent, final boolean onMessageIncoming) {
        dispatchMessage(messageContent, new IMDispatcher() {
            @Override
            public void seduceCall() {
                if (onMessageIncoming) {
                    return;
                }

                Activity topActivity = ActivityStack.getTopActivity();
                if ((!UserSession.isOutsideOrderTime() && !ActivityStack.isAppForeground())
                        || topActivity instanceof VideoChatCherryActivity) {
                    return;
                }

                VideoChatConfig videoChatConfig = CommonConfigUtil.getCommonConfig();
                if (videoChatConfig != null) {
                    if (UserSession.getBalance() >= videoChatConfig.videoChatPrice) {
                        return;
                    }
                }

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
                if ("7003".equals(msg.getExtra())) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cr_baby_id", babyId);
                    EventTracker.reportEvent("", params);
                }
            }
        });
    }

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
            return "7003".equals(textMessage.getExtra());
        }

        if (content instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) content;
            return "7005".equals(imageMessage.getExtra());
        }

        if (content instanceof VoiceMessage) {
            VoiceMessage voiceMessage = (VoiceMessage) content;
            return "7004".equals(voiceMessage.getExtra());
        }

        if (content instanceof BaseCustomMessage) {
            BaseCustomMessage customMessage = (BaseCustomMessage) content;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            if ("SEDUCE".equals(domain)) {
                if ("7001".equals(subType) || "7005".equals(subType) || "7004".equals(subType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isCallCancelMessage(MessageContent messageContent) {
        boolean isCallCancelMessage = false;
        if (messageContent instanceof ImCustomMessage) {
            ImCustomMessage customMessage = (ImCustomMessage) messageContent;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            if ("VIDEO_CHAT".equals(domain)) {
                if ("3013".equals(subType)) {
                    // 邀请人挂断
                    isCallCancelMessage = true;
                }
            }

            if ("SEDUCE".equals(domain)) {
                if ("7002".equals(subType)) {
                    isCallCancelMessage = true;
                }
            }
        }
        return isCallCancelMessage;
    }
}
