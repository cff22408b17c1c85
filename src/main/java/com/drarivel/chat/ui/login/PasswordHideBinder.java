/*
 * Masks the password field of the login dialog each time a dialog built with this binder is bound,
 * so every newly shown dialog starts with the password hidden.
 */
package com.drarivel.chat.ui.login;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.ui.widget.DialogViewHolder;
import com.drarivel.video.R;

public final class PasswordHideBinder implements CherryDialog.OnBindListener {
    PasswordHideBinder() {
    }

    @Override
    public void onBind(DialogViewHolder dialogViewHolder) {
        EditText editText = (EditText) dialogViewHolder.getView(R.id.input_password);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
