/*
 * Provides one shared Kotlin no-argument function that does nothing and returns Unit, used as a
 * failure callback that needs no action.
 */
package com.drarivel.chat.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class NoOpFailureCallback extends kotlin.jvm.internal.Lambda implements Function0 {
    public static final NoOpFailureCallback INSTANCE = new NoOpFailureCallback();

    NoOpFailureCallback() {
        super(0);
    }

    @Override
    public Object invoke() {
        this.doNothing();
        return Unit.INSTANCE;
    }

    public final void doNothing() {
    }


}
