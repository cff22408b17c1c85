package com.drarivel.chat.network;

import com.drarivel.chat.network.api.MatchApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.utils.Logger;

import f.a.j.b.a;

/**
 * Fire-and-forget report. Both failure kinds end in the logging error path.
 */
public class AnchorLikeReporter {

    public static void reportLikeAnchor(final long anchorId) {
        RetrofitClient.createService(MatchApi.class).likeBaby(anchorId)
                .b(f.a.p.a.a())
                .a(a.a())
                .a(new SimpleObserver<GenericResponse>() {
                    @Override
                    public void b(GenericResponse value) {
                        super.b(value);
                        // A body that reports no success is routed to the same error handler as a
                        // transport failure, so both get logged with the anchor id.
                        if (!value.isSuccess()) {
                            a(new Exception("request like anchor failed "));
                        }
                    }

                    @Override
                    public void a(Throwable e) {
                        Logger.logDebug("cr_LOG", "report like anchor to server failed" + anchorId);
                        super.a(e);
                    }
                });
    }
}
