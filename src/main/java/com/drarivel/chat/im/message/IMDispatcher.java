package com.drarivel.chat.im.message;

import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/**
 * Each method handles one kind of incoming message. All but textMgs default to the empty bodies of
 * IMDispatcherDefaults, so implementers supply textMgs and the ones they handle.
 */
public interface IMDispatcher {
    default void videoCancel(String im_to) { IMDispatcherDefaults.videoCancel(this, im_to); }
    default void videoEnd(String im_to) { IMDispatcherDefaults.videoEnd(this, im_to); }
    default void videoReject(String im_to) { IMDispatcherDefaults.videoReject(this, im_to); }
    default void videoTimeout(String im_to) { IMDispatcherDefaults.videoTimeout(this, im_to); }
    default void videoBusy(String im_to) { IMDispatcherDefaults.videoBusy(this, im_to); }

    default void matchBaoBao(MatchMessage registbaobao) { IMDispatcherDefaults.matchBaoBao(this, registbaobao); }
    default void matchUser(MatchMessage registussr) { IMDispatcherDefaults.matchUser(this, registussr); }

    void textMgs(TextMessage message);
    default void imageMgs(ImageMessage message) { IMDispatcherDefaults.imageMgs(this, message); }
    default void voiceMgs(VoiceMessage message) { IMDispatcherDefaults.voiceMgs(this, message); }

    default void seduceCall() { IMDispatcherDefaults.seduceCall(this); }
    default void seduceImage(String message) { IMDispatcherDefaults.seduceImage(this, message); }
    default void seduceVideo(String message) { IMDispatcherDefaults.seduceVideo(this, message); }
    default void seduceVoice(String message, int duratuion) { IMDispatcherDefaults.seduceVoice(this, message, duratuion); }
    default void giftIm(GiftMessage message) { IMDispatcherDefaults.giftIm(this, message); }
}
