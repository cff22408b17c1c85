package com.drarivel.chat.network;

/**
 * Result sink for queued requests, as passed to BaseActivity.enqueueRequest.
 */
public interface ResultCallback<T> {
    public void onSuccess(T value);

    public void onError(Throwable th);
}
