/*
 * Handles the delete button of the long-press dialog for one conversation. The conversation is
 * removed from MessageSender's local store first in every case. With a Rong token the client
 * removal follows, and the list entry is dropped only when DeleteConversationCallback reports
 * success; without a token the fragment removes the item and closes the dialog at once.
 */
package com.drarivel.chat.im.conversationlist;

import android.view.View;

import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.events.CustomDialog;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.im.model.ConversationItem;
import com.drarivel.chat.network.info.UserSession;

import io.rong.imlib.RongIMClient;

final class DeleteClickListener implements CustomDialog.ClickListener {
    final ConversationListFragment fragment;
    final ConversationInfo conversation;
    final ConversationItem item;

    @Override
    public final void onClick(View view, CustomDialog.DialogImpl dialog) {
        MessageSender.removeConversation(conversation.getTargetId());
        if (UserSession.hasRongCloudToken()) {
            RongIMClient rongIMClient = RongIMClient.getInstance();
            rongIMClient.removeConversation(conversation.getConversationType(), conversation.getTargetId(), new DeleteConversationCallback(this, dialog));
        } else {
            fragment.removeConversation(item, dialog);
        }
    }

    DeleteClickListener(ConversationListFragment fragment, ConversationInfo conversation, ConversationItem item) {
        this.fragment = fragment;
        this.conversation = conversation;
        this.item = item;
    }
}
