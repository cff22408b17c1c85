package com.drarivel.chat.payment;

/**
 * Outcome of PayInterface.checkOrder, on the main thread.
 */
public interface PayCallback {
    /** The server reports the order as paid. */
    void onSucceeded();

    /** The order is not paid, or it could not be checked. */
    void onFailed();
}
