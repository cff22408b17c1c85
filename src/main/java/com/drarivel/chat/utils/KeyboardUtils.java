/*
 * Hides or shows the soft keyboard for a given View through the system InputMethodManager.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        // The show request is posted 100 ms later on the view's own queue, which gives the view
        // time to be attached and focused before the keyboard is requested for it.
        view.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }, 100L);
    }
}
