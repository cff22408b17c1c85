package com.drarivel.chat.im.message;

import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/**
 * Each method handles one kind of incoming message. It has no default methods, so implementers
 * must supply every one.
 */
public interface IMDispatcher {
    void videoCancel(String im_to);
    void videoEnd(String im_to);
    void videoReject(String im_to);
    void videoTimeout(String im_to);
    void videoBusy(String im_to);

    void matchBaoBao(MatchMessage registbaobao);
    void matchUser(MatchMessage registussr);

    void textMgs(TextMessage message);
    void imageMgs(ImageMessage message);
    void voiceMgs(VoiceMessage message);

    void seduceCall();
    void seduceImage(String message);
    void seduceVideo(String message);
    void seduceVoice(String message, int duratuion);
    void giftIm(GiftMessage message);
}
