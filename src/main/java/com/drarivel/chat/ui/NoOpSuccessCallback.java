package com.drarivel.chat.ui;

import com.drarivel.chat.network.model.VipCoinInfo;

import g.s;

/**
 * Shared stateless success callback for refreshBalance, used when the fetched balance needs no
 * further handling.
 */
final class NoOpSuccessCallback extends g.y.d.j_2 implements g.y.c.l {
    public static final NoOpSuccessCallback INSTANCE = new NoOpSuccessCallback();

    NoOpSuccessCallback() {
        super(1);
    }

    public final void accept(VipCoinInfo it) {
        // Nothing to do on success.
    }

    @Override
    public Object b(Object value) {
        this.accept((VipCoinInfo) value);
        return s.a;
    }


}
