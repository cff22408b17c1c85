package com.drarivel.chat.ui;

import g.s;
import g.y.c.a;

/**
 * Shared stateless failure callback for refreshBalance. Invoking it has no effect.
 */
final class NoOpFailureCallback extends g.y.d.j_2 implements a {
    public static final NoOpFailureCallback INSTANCE = new NoOpFailureCallback();

    NoOpFailureCallback() {
        super(0);
    }

    @Override
    public Object invoke() {
        this.doNothing();
        return s.a;
    }

    public final void doNothing() {
    }


}
