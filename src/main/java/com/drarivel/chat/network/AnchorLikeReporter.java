/*
 * Reports a like for one anchor to the server via MatchApi.likeBaby, running the call on the io
 * scheduler and handling the reply on the Android main thread.
 */
package com.drarivel.chat.network;

import com.drarivel.chat.network.api.MatchApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AnchorLikeReporter {

    public static void reportLikeAnchor(final long anchorId) {
        RetrofitClient.createService(MatchApi.class).likeBaby(anchorId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse>() {
                    @Override
                    public void onNext(GenericResponse value) {
                        super.onNext(value);
                        // A reply that arrives but reports failure is passed to onError by hand,
                        // so rejected replies and network errors end in the same debug log.
                        if (!value.isSuccess()) {
                            onError(new Exception("request like anchor failed "));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logDebug("cr_LOG", "report like anchor to server failed" + anchorId);
                        super.onError(e);
                    }
                });
    }
}
