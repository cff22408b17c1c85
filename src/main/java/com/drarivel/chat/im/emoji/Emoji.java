/*
 * Holds one panel key's code point and turns it into the text the input box receives. EmojiAdapter
 * reads getCode to tell the delete key apart from the others.
 */
package com.drarivel.chat.im.emoji;

/**
 * One key of the emoji panel: a Unicode code point, or code 0 for the delete key.
 */
public class Emoji {
    private int code;
    private int resId;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    /**
     * The text appended to the input box, for example code 0x1F600 gives "😀".
     */
    public CharSequence getEmojiText() {
        // Every code from U+1F600 to U+1F64F is above U+FFFF, so each becomes a surrogate pair of
        // two chars.
        return new String(Character.toChars(code));
    }
}
