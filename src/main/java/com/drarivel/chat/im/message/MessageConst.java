/*
 * String codes compared against the domain and subType of custom messages. Subtype codes group by
 * their first digit per domain: 1xxx gift, 2xxx match, 3xxx video chat, 7xxx seduce.
 */
package com.drarivel.chat.im.message;

public class MessageConst {

    public static final String DOMAIN_VIDEO = "VIDEO_CHAT";
    public static final String DOMAIN_MATCH = "MATCH";
    public static final String DOMAIN_GIFT = "GIFT";
    public static final String DOMAIN_SEDUCE = "SEDUCE";

    /**
     * Subtypes are strings, so compare them with equals rather than ==.
     */
    public static final String SUBTYPE_VIDEO_TIMEOUT = "3001";
    public static final String SUBTYPE_VIDEO_BUSY = "3003";//忙音
    public static final String SUBTYPE_PEER_REJECT ="3012";//拒绝视频
    public static final String SUBTYPE_VIDEO_END = "3014";//结束视频
    public static final String SUBTYPE_CALLING_CANCEL = "3013";//取消呼叫

    public static final String SUBTYPE_MATCH_BAOBAO = "2001";
    public static final String SUBTYPE_MATCH_USER = "2002";

    public static final String SUBTYPE_GIFT_IM = "1001";
    public  static final  String SUBTYPE_GIFT_VIDEO = "1002";
    public  static final  String SUBTYPE_SEDUCE_VIDEO = "7001";//视频诱导
    public  static final  String SUBTYPE_SEDUCE_CALL = "7002";//语音通话

    public  static final  String SUBTYPE_SEDUCE_TEXT = "7003";
    public  static final  String SUBTYPE_SEDUCE_VOICE = "7004";
    public  static final  String SUBTYPE_SEDUCE_IMG = "7005";


}
