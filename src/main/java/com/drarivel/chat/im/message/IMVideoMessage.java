/*
 * Bean with no logic: Gson maps the JSON content and image keys onto these two strings, which stay
 * null when a key is absent.
 */
package com.drarivel.chat.im.message;

/**
 * Body of a SEDUCE/7001 message: the video URL (content) and its cover image URL.
 */
public class IMVideoMessage {

    private String content;
    private String image;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
