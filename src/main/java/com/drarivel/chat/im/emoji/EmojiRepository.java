/*
 * Hands out the panel's keys from one shared instance, building them from a fixed code-point range
 * rather than from stored data.
 */
package com.drarivel.chat.im.emoji;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji set of the panel: the Unicode emoticons block, U+1F600 to U+1F64F.
 */
public class EmojiRepository {
    private static final EmojiRepository INSTANCE = new EmojiRepository();

    public static EmojiRepository getInstance() {
        return INSTANCE;
    }

    /**
     * A fresh list on every call: EmojiPanel inserts its delete keys into the list it gets.
     */
    public List<Emoji> getEmojis() {
        List<Emoji> emojis = new ArrayList<>();
        // Both ends are inclusive, so the loop makes 0x1F64F - 0x1F600 + 1 = 80 keys, and none has
        // code 0.
        for (int code = 0x1F600; code <= 0x1F64F; code++) {
            Emoji emoji = new Emoji();
            emoji.setCode(code);
            emojis.add(emoji);
        }
        return emojis;
    }
}
