package com.drarivel.chat.payment;

/**
 * Outcome of PayHandler.pay: exactly one of the two is called, on the main thread.
 */
public interface PayChannelCallback {
    /** The order could not be created, so no pay page was opened. */
    void onPayFailed();

    /** The order was created and its pay page opened. */
    void onPayFinished();
}
