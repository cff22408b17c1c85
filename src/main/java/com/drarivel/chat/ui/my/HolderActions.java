/*
 * Static hooks that each take a PayDialogFragment.PayCallback, one per holder lifecycle or payment
 * event, with onBindPosition adding a position and onFailed an error code. Every body is empty, so
 * each call returns at once without touching the callback or any shared state.
 */
package com.drarivel.chat.ui.my;

public final class HolderActions {
    public static void onAttach(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onBind(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onBindPosition(PayDialogFragment.PayCallback payCallback, int i) {
    }

    public static void onDetach(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onRecycle(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onPayStart(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onPayCancel(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onPayPending(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onPayDismiss(PayDialogFragment.PayCallback payCallback) {
    }

    public static void onFailed(PayDialogFragment.PayCallback payCallback, int errorCode) {
    }
}
