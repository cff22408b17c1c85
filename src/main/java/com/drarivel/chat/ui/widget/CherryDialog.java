/*
 * Builder stores layout, size, window and listener options, and build applies them in a fixed
 * order. It inflates the layout and creates the dialog around it, then sizes and places the window
 * and sets the cancel rules and dismiss listener. Last it runs the bind listener and wires the
 * click ids. The private constructor means dialogs come only from Builder.build, and each build
 * inflates a fresh view tree.
 */
package com.drarivel.chat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog built from a layout: the bind listener fills the views once, and a click on any of the
 * click view ids goes to the button click listener, which decides whether to dismiss.
 */
public class CherryDialog extends Dialog {

    /**
     * Created in the constructor over the same content view; build reads it directly and hands it
     * to both listeners.
     */
    private final DialogViewHolder viewHolder;

    private CherryDialog(Context context, View contentView) {
        super(context);
        // requestWindowFeature must come before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);
        viewHolder = new DialogViewHolder(contentView);
    }

    public interface OnBindListener {
        void onBind(DialogViewHolder holder);
    }

    public interface OnButtonClickListener {
        void onButtonClick(DialogViewHolder holder, View view, CherryDialog dialog);
    }

    public static class Builder {
        private final Context context;
        /**
         * There is no default: build inflates whatever id is held here, so it must be set first.
         */
        private int layoutRes;
        /**
         * Starts at 0, which leaves width in charge.
         */
        private float widthRatio;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int gravity = Gravity.CENTER;
        private float dimAmount = 0.5f;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private DialogInterface.OnDismissListener onDismissListener;
        private OnBindListener onBindListener;
        private int[] clickViewIds;
        private OnButtonClickListener onButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /** Width as a share of the screen width; wins over {@link #setWidth}. */
        public Builder setWidthRatio(float widthRatio) {
            this.widthRatio = widthRatio;
            return this;
        }

        /** Width in pixels. */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /** Height in pixels. */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnBindListener(OnBindListener onBindListener) {
            this.onBindListener = onBindListener;
            return this;
        }

        /**
         * Stores the array itself; a second call replaces the ids rather than adding to them.
         */
        public Builder setClickViewIds(int... clickViewIds) {
            this.clickViewIds = clickViewIds;
            return this;
        }

        public Builder setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
            this.onButtonClickListener = onButtonClickListener;
            return this;
        }

        public CherryDialog build() {
            // With a null root the layout's own root layout params are dropped, so the size comes
            // only from window.setLayout.
            View contentView = LayoutInflater.from(context).inflate(layoutRes, null, false);
            final CherryDialog dialog = new CherryDialog(context, contentView);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Example: a screen 1080 px wide with a ratio of 0.85 gives (int) 918.0, which is
                // 918; the cast truncates any fraction.
                int w = widthRatio > 0
                        ? (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio)
                        : width;
                window.setLayout(w, height);
                window.setGravity(gravity);
                window.setDimAmount(dimAmount);
            }
            dialog.setCancelable(cancelable);
            // Dialog.setCanceledOnTouchOutside(true) would make the dialog cancelable again, so only a
            // cancelable dialog takes the outside-touch setting.
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }
            // A null listener is passed as is, which leaves the dialog with no dismiss listener.
            dialog.setOnDismissListener(onDismissListener);
            final DialogViewHolder holder = dialog.viewHolder;
            if (onBindListener != null) {
                // Runs once, before any click listener exists, so its getView calls fill the
                // holder cache first.
                onBindListener.onBind(holder);
            }
            if (clickViewIds != null) {
                for (int id : clickViewIds) {
                    // Every id must be in the layout; an id that is not gives a null view, and
                    // this call then throws.
                    holder.getView(id).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The builder's field is read at click time, so a later
                            // setOnButtonClickListener on the same Builder reaches dialogs already
                            // built; a null listener makes the click do nothing.
                            if (onButtonClickListener != null) {
                                onButtonClickListener.onButtonClick(holder, v, dialog);
                            }
                        }
                    });
                }
            }
            return dialog;
        }
    }
}
