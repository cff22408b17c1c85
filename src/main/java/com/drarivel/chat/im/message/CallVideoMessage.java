/*
 * Plain bean holding avatar, babyId and nickName strings for a video call. The setters store
 * values without checks.
 */
package com.drarivel.chat.im.message;

public class CallVideoMessage {

    private String avatar;
    private String babyId;
    private String nickName;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public String getBabyId() {
        return babyId;
    }

}
