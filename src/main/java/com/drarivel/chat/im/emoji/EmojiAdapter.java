/*
 * Binds each Emoji of a grid page to the et_emoji text of an item_emoji row, showing a string
 * resource for code 0 and the emoji's own text for every other code.
 */
package com.drarivel.chat.im.emoji;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.drarivel.video.R;

import java.util.List;

/**
 * One page of the emoji grid. The delete key (code 0) shows a word instead of an emoji.
 */
public class EmojiAdapter extends BaseQuickAdapter<Emoji, BaseViewHolder> {

    public EmojiAdapter(List<Emoji> data, int page, int pageSize) {
        super(R.layout.item_emoji, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Emoji item) {
        // Code 0 is checked first because Character.toChars(0) would give a NUL char, not a label.
        if (item.getCode() == 0) {
            helper.setText(R.id.et_emoji, R.string.emoji_delete);
        } else {
            helper.setText(R.id.et_emoji, item.getEmojiText());
        }
    }
}
