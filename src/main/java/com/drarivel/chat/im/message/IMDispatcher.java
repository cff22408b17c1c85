/*
 * Contract for handing each kind of incoming IM content to one receiver. Video-call results arrive
 * as a tip string, match and gift events as parsed beans, and text, image and voice as RongCloud
 * message types. Each default forwards to the static method of the same name in
 * IMDispatcherDefaults, passing this as self.
 */
package com.drarivel.chat.im.message;

import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/**
 * Each method handles one kind of incoming message. All but textMgs default to the empty bodies of
 * IMDispatcherDefaults, so implementers supply textMgs and the ones they handle.
 */
public interface IMDispatcher {
    default void videoCancel(String tip) { IMDispatcherDefaults.videoCancel(this, tip); }
    default void videoEnd(String tip) { IMDispatcherDefaults.videoEnd(this, tip); }
    default void videoReject(String tip) { IMDispatcherDefaults.videoReject(this, tip); }
    default void videoTimeout(String tip) { IMDispatcherDefaults.videoTimeout(this, tip); }
    default void videoBusy(String tip) { IMDispatcherDefaults.videoBusy(this, tip); }

    default void matchBaoBao(MatchMessage match) { IMDispatcherDefaults.matchBaoBao(this, match); }
    default void matchUser(MatchMessage match) { IMDispatcherDefaults.matchUser(this, match); }

    /**
     * The only abstract method, so an implementation can be written as a lambda.
     */
    void textMgs(TextMessage message);
    default void imageMgs(ImageMessage message) { IMDispatcherDefaults.imageMgs(this, message); }
    default void voiceMgs(VoiceMessage message) { IMDispatcherDefaults.voiceMgs(this, message); }

    default void seduceCall() { IMDispatcherDefaults.seduceCall(this); }
    default void seduceImage(String message) { IMDispatcherDefaults.seduceImage(this, message); }
    default void seduceVideo(String message) { IMDispatcherDefaults.seduceVideo(this, message); }
    /**
     * The duration is passed next to the message string because a plain String carries no length.
     */
    default void seduceVoice(String message, int duration) { IMDispatcherDefaults.seduceVoice(this, message, duration); }
    default void giftIm(GiftMessage message) { IMDispatcherDefaults.giftIm(this, message); }
}
