/*
 * Runs a deferred check that asks the server, through ChatApi.validateChat, whether a chat is
 * still valid before an incoming call is shown. The request runs on the IO scheduler, and its
 * answer is delivered on the main thread to PendingCallCheckCallback, which reads chatId and peer
 * back from this object.
 */
package com.drarivel.chat.im;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.api.ChatApi;
import com.drarivel.chat.ui.videochat.PeerInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

final class PendingCallCheck implements Runnable {

    final String chatId;
    final PeerInfo peer;

    PendingCallCheck(String chatId, PeerInfo peer) {
        this.chatId = chatId;
        this.peer = peer;
    }

    @Override
    public void run() {
        RetrofitClient.createService(ChatApi.class)
                .validateChat(chatId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PendingCallCheckCallback(this));
    }
}
