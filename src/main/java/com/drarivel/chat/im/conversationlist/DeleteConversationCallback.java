/*
 * Finishes a Rong-side delete for the listener that started it. On success the listener's item is
 * removed from the fragment's lists and the dialog closes; an error only shows a toast, leaving
 * the dialog open and the item listed.
 */
package com.drarivel.chat.im.conversationlist;

import android.widget.Toast;

import com.drarivel.chat.im.events.CustomDialog;
import com.drarivel.chat.im.model.ConversationItem;
import com.drarivel.video.R;

import io.rong.imlib.RongIMClient;

public final class DeleteConversationCallback extends RongIMClient.ResultCallback<Boolean> {
    /**
     * Supplies both the fragment and the item, so this callback keeps no copies of its own.
     */
    final DeleteClickListener clickListener;
    final CustomDialog.DialogImpl dialog;

    @Override
    public void onSuccess(Boolean o) {
        DeleteClickListener listener = this.clickListener;
        ConversationListFragment fragment = listener.fragment;
        ConversationItem item = listener.item;

        fragment.removeConversation(item, dialog);
    }

    @Override
    public void onError(RongIMClient.ErrorCode errorCode) {
        Toast.makeText(this.clickListener.fragment.getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
    }

    DeleteConversationCallback(DeleteClickListener clickListener, CustomDialog.DialogImpl dialog) {
        super();
        this.clickListener = clickListener;
        this.dialog = dialog;
    }
}
