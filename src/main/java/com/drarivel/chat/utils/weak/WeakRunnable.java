/*
 * Wraps a posted or delayed task so that it skips its work once its owner has been
 * garbage-collected, without the task itself keeping the owner alive. Subclasses put their work in
 * onRun and reach the owner through getOwner.
 */
package com.drarivel.chat.utils.weak;

import java.lang.ref.WeakReference;

/**
 * A Runnable that holds its owner weakly: once the owner is collected, run() does nothing.
 */
public abstract class WeakRunnable<T> implements Runnable {

    private final WeakReference<T> owner;

    public WeakRunnable(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return owner.get();
    }

    @Override
    public final void run() {
        // The reference checked here is not kept. An onRun that calls getOwner again can still get
        // null if collection happens in between.
        if (getOwner() != null) {
            onRun();
        }
    }

    public abstract void onRun();
}
