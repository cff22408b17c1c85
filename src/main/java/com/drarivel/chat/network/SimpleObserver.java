package com.drarivel.chat.network;

import f.a.g_2;
import f.a.k.b_2;

/**
 * Every callback is a no-op. Subclasses override only what they need, and calling super is
 * harmless.
 */
public class SimpleObserver<T> implements g_2<T> {
    @Override
    public void a(b_2 d) {

    }

    @Override
    public void b(T value) {

    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

}
