/*
 * Prompts the user to recharge after a given activity is destroyed, showing an avatar and an
 * action that opens the wallet page. showOnDestroy waits for that activity's ON_DESTROY and then
 * builds the dialog on the top activity of ActivityStack, which becomes its owner. The dialog
 * cannot be cancelled by back or an outside touch; it closes only through the action or close
 * views, or when its owner is destroyed.
 */
package com.drarivel.chat.ui.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.ui.WalletPageLauncher;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.video.R;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

public class RechargeGuideDialog extends Dialog implements View.OnClickListener {
    View rootView;

    private final String avatarUrl;
    private SimpleDraweeView avatarView;
    private View actionView;
    private View closeView;

    private RechargeGuideDialog(Context context, String avatarUrl) {
        super(context, R.style.DialogStyle);
        this.avatarUrl = avatarUrl;
        // The activity it is shown on owns it: the action button opens the page from it.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }

        setupWindow();
        // With cancelable false, back presses and outside touches leave it open, so the close view
        // is the user's way out without recharging.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The auto-dismiss on destroy is registered when the owner activity is a FragmentActivity.
        if (getOwnerActivity() instanceof FragmentActivity) {
            ((FragmentActivity) getOwnerActivity()).getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        dismiss();
                    }
                }
            });
        }

        rootView = LayoutInflater.from(context).inflate(R.layout.wemt_dialog_guide_recharge, null);
        setContentView(rootView);

        bindViews();

        // 12 dp converted to pixels, e.g. 36 px at density 3, rounds only the avatar's top-left
        // and top-right corners; the bottom two stay square.
        float radius = DisplayUtils.dpToPx(MeetCherryApp.getInstance(), 12f);
        RoundingParams roundingParams = RoundingParams.fromCornersRadii(radius, radius, 0, 0);
        avatarView.getHierarchy().setRoundingParams(roundingParams);
        avatarView.setImageURI(avatarUrl);

        actionView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private void bindViews() {
        avatarView = rootView.findViewById(R.id.sdv_avatar);
        actionView = rootView.findViewById(R.id.btn_action);
        closeView = rootView.findViewById(R.id.tv_close);
    }

    /**
     * Only registers an observer; the dialog appears when the owner reaches ON_DESTROY, and only
     * if a top activity exists and is not finishing, otherwise nothing is shown.
     */
    static void showOnDestroy(FragmentActivity owner, String avatarUrl) {
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    Activity topActivity = ActivityStack.getTopActivity();
                    if (topActivity != null && !topActivity.isFinishing()) {
                        // The top activity becomes the owner through the constructor, so the
                        // destroyed activity passed in plays no further part.
                        new RechargeGuideDialog(topActivity, avatarUrl).show();
                    }
                }
            }
        });
    }

    /**
     * Sizes the window to 80% of screen width, e.g. 864 px of 1080, with content height, centered
     * and dimmed 0.7; the flags assignment replaces any existing flags.
     */
    private void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int) (DisplayUtils.getScreenWidth() * 0.8f);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.7f;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.RGBA_8888;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v == actionView) {
            Bundle bundle = new Bundle();
            bundle.putString("cr_k_from", "cr_f_gud_rchge_dlg");
            WalletPageLauncher.openPage(getOwnerActivity(), bundle, 1);
        } else if (v != closeView) {
            return;
        }
        dismiss();
    }
}
