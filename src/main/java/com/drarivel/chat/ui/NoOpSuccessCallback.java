/*
 * Provides one shared Kotlin one-argument function that takes a VipCoinInfo, ignores it and
 * returns Unit, used as a success callback that needs no action.
 */
package com.drarivel.chat.ui;

import com.drarivel.chat.network.model.VipCoinInfo;

import kotlin.Unit;

final class NoOpSuccessCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final NoOpSuccessCallback INSTANCE = new NoOpSuccessCallback();

    NoOpSuccessCallback() {
        super(1);
    }

    public final void accept(VipCoinInfo it) {
        // Nothing to do on success.
    }

    @Override
    public Object invoke(Object value) {
        // The argument is cast to VipCoinInfo, so a non-null value of any other type throws
        // ClassCastException.
        this.accept((VipCoinInfo) value);
        return Unit.INSTANCE;
    }


}
