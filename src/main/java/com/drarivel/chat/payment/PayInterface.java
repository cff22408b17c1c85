package com.drarivel.chat.payment;

/**
 * What the pay web pages (CPCherryActivity, DPCherryActivity) need from a third-party channel.
 */
public interface PayInterface {
    /** Asks the server whether the order is paid. */
    void checkOrder(String orderNo, PayCallback callback);

    /** True when the page's url (or, for PAY_MYCARD, its title) marks the end of payment. */
    boolean isPayUrl(String urlOrTitle);
}
