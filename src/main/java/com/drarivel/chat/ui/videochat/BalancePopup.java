/*
 * Popup that shows a balance and a total rate, each as a plain number taken from the constructor
 * arguments.
 */
package com.drarivel.chat.ui.videochat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarivel.video.R;

public class BalancePopup extends PopupWindow {

    public BalancePopup(Context context, int balance, int totalRate) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.layout_balance_pop, null);
        TextView view = root.findViewById(R.id.tv_balance);
        view.setText(String.valueOf(balance));
        view = root.findViewById(R.id.tv_total);
        view.setText(String.valueOf(totalRate));

        setContentView(root);
        setOutsideTouchable(true);
        // Giving the popup a non-null background along with setOutsideTouchable lets a touch
        // outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable());
    }

}
