/*
 * Sets the dialog's pin label from the conversation's current pin state, showing the cancel-pin
 * text for a pinned conversation and the pin text otherwise. The state is read when accept runs,
 * not when the binder is built.
 */
package com.drarivel.chat.im.conversationlist;

import android.widget.TextView;

import com.drarivel.chat.im.events.CustomDialog;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.video.R;

final class TopLabelBinder<T> implements CustomDialog.ContentBinder<TextView> {
    final ConversationInfo conversation;

    TopLabelBinder(ConversationInfo conversation) {
        this.conversation = conversation;
    }

    @Override
    public final void accept(TextView textView) {
        textView.setText(this.conversation.isTop() ? R.string.meet_im_cancel_top : R.string.meet_im_top);
    }
}
