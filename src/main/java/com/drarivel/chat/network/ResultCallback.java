/*
 * Success and failure callback pair for asynchronous request helpers.
 */
package com.drarivel.chat.network;

public abstract class ResultCallback<T> {
    public abstract void onSuccess(T value);

    public abstract void onError(Throwable th);
}
