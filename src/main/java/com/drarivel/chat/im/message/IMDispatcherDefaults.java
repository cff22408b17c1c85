/*
 * Holds the default bodies that IMDispatcher forwards to, one static method per default. Each
 * receives the dispatcher as self. Every body is currently empty. Editing one changes the behavior
 * of every implementer that does not override the matching interface method.
 */
package com.drarivel.chat.im.message;

import io.rong.message.ImageMessage;
import io.rong.message.VoiceMessage;

public final class IMDispatcherDefaults {

    /**
     * self is not read by any body here.
     */
    public static void videoCancel(final IMDispatcher self,final String tip){

    }
    public static void videoEnd(final IMDispatcher self,final String tip){

    }
    public static void videoReject(final IMDispatcher self,final String tip){

    }
    public static void videoTimeout(final IMDispatcher self,final String tip){

    }
    public static void videoBusy(final IMDispatcher self,final String tip){

    }
    public static void matchBaoBao(final IMDispatcher self,final MatchMessage match){

    }
    public static void matchUser(final IMDispatcher self,final MatchMessage match){

    }
    public static void imageMgs(final IMDispatcher self,final ImageMessage message){

    }
    public static void voiceMgs(final IMDispatcher self,final VoiceMessage message){

    }
    public static void seduceCall(final IMDispatcher self){

    }
    public static void seduceImage(final IMDispatcher self,final String message){

    }
    public static void seduceVideo(final IMDispatcher self,final String message){

    }
    public static void seduceVoice(final IMDispatcher self,final String message,int duration){

    }
    public static void giftIm(final IMDispatcher self,final GiftMessage message){

    }

}
