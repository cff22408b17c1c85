/*
 * Shows a confirmation dialog from the dialog_subvip layout with a single OK button. Tapping it
 * closes the dialog and then passes the dialog itself to an optional listener.
 */
package com.drarivel.chat.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarivel.video.R;

public class SubVipDialog extends Dialog {

    public interface OnConfirmListener {
        void onConfirm(SubVipDialog dialog);
    }

    public SubVipDialog(Context context, OnConfirmListener listener) {

        super(context, R.style.DialogStyle);
        setContentView(R.layout.dialog_subvip);

        TextView titleTv = findViewById(R.id.tv_title);

        android.view.View.OnClickListener dialogClick = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dismiss runs before the switch, so the dialog closes on any click handled here,
                // even when no listener is set.
                dismiss();
                switch (v.getId()) {
                    case R.id.btn_ok:
                        if (listener != null) {
                            listener.onConfirm(SubVipDialog.this);
                        }
                        break;
                }
            }
        };
        findViewById(R.id.btn_ok).setOnClickListener(dialogClick);

    }

    @Override
    public void show() {
        // Any exception from showing is caught and ignored, so a failed show leaves the dialog
        // hidden and does not reach the caller.
        try {
            super.show();
        } catch (Exception exception) {

        }
    }


}
