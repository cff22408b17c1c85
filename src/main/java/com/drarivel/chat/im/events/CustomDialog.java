/*
 * Builds and shows an Android dialog from a layout resource. The Builder collects the layout,
 * gravity, dim amount, cancel flags, content binders keyed by view id and click listeners, and
 * build() hands them to the constructor, which converts the dp paddings to pixels. The first
 * show() creates one DialogImpl, sets its content view and window, then runs the binders and
 * attaches click handlers. Later calls reuse that same dialog. Click listeners receive the
 * DialogImpl, so a handler can dismiss it directly.
 */
package com.drarivel.chat.im.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.drarivel.video.R;

import java.util.ArrayList;
import java.util.List;

public class CustomDialog {

    private final Context context;
    private final int layoutRes;
    private final int gravity;
    private final boolean cancelable;
    private final boolean canceledOnTouchOutside;
    private final int paddingTop;
    private final int paddingLeft;
    private final int paddingBottom;
    private final int paddingRight;
    private final List<Integer> contentIds;
    /**
     * Keyed by view id. It holds the same ids as contentIds because setContentCallback fills both
     * together, so the two are either both null or both set.
     */
    private final SparseArray<ContentBinder> contentCallbacks;
    private final List<Integer> clickIds;
    private final SparseArray<ClickListener> clickListeners;
    private final float dimAmount;
    private final int height;
    private final DismissListener dismissListener;
    /**
     * Null until the first show(). It is then created once and never replaced, so window setup and
     * binding happen only once per CustomDialog.
     */
    private DialogImpl dialog;
    /**
     * Created on first lookup and filled only after setContentView, so it caches views from the
     * dialog's layout.
     */
    private SparseArray<View> viewCache;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Scalars are copied, but the id lists and sparse arrays are the builder's own instances. A
     * setContentCallback or setClickListener on the same builder after build() still affects what
     * the first show() binds. dpToPx reads context, so setContext must come before build().
     */
    public CustomDialog(Builder builder) {
        this.context = builder.context;
        this.layoutRes = builder.layoutRes;
        this.gravity = builder.gravity;
        this.paddingTop = dpToPx(builder.paddingTop);
        this.paddingLeft = dpToPx(builder.paddingLeft);
        this.paddingBottom = dpToPx(builder.paddingBottom);
        this.paddingRight = dpToPx(builder.paddingRight);
        this.cancelable = builder.cancelable;
        this.canceledOnTouchOutside = builder.canceledOnTouchOutside;
        this.contentIds = builder.contentIds;
        this.contentCallbacks = builder.contentCallbacks;
        this.clickIds = builder.clickIds;
        this.clickListeners = builder.clickListeners;
        this.dimAmount = builder.dimAmount;
        this.height = builder.height;
        this.dismissListener = builder.dismissListener;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel. The default 15
     * dp side padding gives 15 * 1.5 + 0.5 = 23 at density 1.5, and 15 * 2.75 + 0.5 = 41.75,
     * truncated to 41, at density 2.75.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Relies on dialog already having its content view. A null lookup is stored too, but get then
     * returns null again, so that id is searched on every call.
     */
    private View findViewCached(int viewId) {
        if (viewCache == null) {
            viewCache = new SparseArray<>();
        }
        View view = viewCache.get(viewId);
        if (view == null) {
            view = dialog.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    /**
     * Binders run in the order their ids were registered. The binder gets the View through the raw
     * type, so a ContentBinder declared for a narrower view class fails with ClassCastException
     * inside the binder if the id names a different kind of view. An id absent from the layout
     * throws before its binder runs.
     */
    private void bindContentCallbacks() {
        if (contentIds == null) return;
        if (contentCallbacks == null) return;
        for (int id : contentIds) {
            View viewById = findViewCached(id);
            if (viewById == null) {
                throw new NullPointerException("\u8bbe\u7f6e View \u5185\u5bb9, \u5185\u90e8 View \u6ca1\u6709\u627e\u5230");
            }
            ContentBinder contentBinder = contentCallbacks.get(id);
            contentBinder.accept(viewById);
        }
    }

    /**
     * Only the handler is attached here. The listener is looked up when a click happens, and a
     * null listener makes the click do nothing.
     */
    private void bindClickListeners() {
        if (clickIds == null) return;
        for (int id : clickIds) {
            View viewById = findViewCached(id);
            if (viewById == null) {
                throw new NullPointerException("\u70b9\u51fb\u56de\u8c03, \u5185\u90e8 View \u6ca1\u6709\u627e\u5230");
            }
            viewById.setOnClickListener(v -> {
                if (clickListeners == null) return;
                ClickListener clickListener = clickListeners.get(id);
                if (clickListener == null) return;
                clickListener.onClick(v, dialog);
            });
        }
    }

    public interface ContentBinder<T> {
        void accept(T target);
    }

    public interface ToggleListener {
        void onToggle(boolean show);
    }

    public interface ShowListener {
        void onShow(DialogInterface self);
    }

    public interface ClickListener {
        void onClick(View view, DialogImpl self);
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Showing on an Activity that is finishing or destroyed is skipped silently, so the dialog is
     * not attached to a window that is going away.
     */
    public void show() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        if (dialog == null) {
            configureWindow();
        }
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
    }

    /**
     * setContentView must come before the binders because they look views up inside the dialog. If
     * getWindow returns null, this method returns before binding, and neither content binders nor
     * click handlers are applied.
     */
    private void configureWindow() {
        dialog = new DialogImpl(context, dismissListener);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        dialog.setContentView(layoutRes);

        Window window = dialog.getWindow();
        if (window == null) return;

        window.setDimAmount(dimAmount);
        window.setGravity(gravity);
        window.getDecorView().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // The width spans the screen, and the decor padding insets the content. With the default
        // 15 dp at density 3, 45 px stays empty on each side. The height comes from the builder
        // and defaults to WRAP_CONTENT.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                height);

        bindContentCallbacks();
        bindClickListeners();
    }

    public static class DialogImpl extends Dialog{

        private DismissListener dismissListener;

        /**
         * requestWindowFeature runs here because Android accepts window features only before
         * content is set, and configureWindow calls setContentView after this constructor.
         */
        private DialogImpl(Context context, DismissListener dismissListener) {
            super(context, R.style.DialogStyle);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dismissListener = dismissListener;
        }

        /**
         * The listener runs after the base dismiss, on every call to this method.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }

    }

    /**
     * Paddings are in dp and converted at build time. Left and right default to 15, top and bottom
     * to 0. The dialog is centered, cancelable, dimmed at 0.5 and wraps its content height.
     */
    public static class Builder {
        private Context context;
        private int layoutRes;
        private int gravity = Gravity.CENTER;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private int paddingTop;
        private int paddingLeft = 15;
        private int paddingBottom;
        private int paddingRight = 15;
        private List<Integer> contentIds;
        private SparseArray<ContentBinder> contentCallbacks;
        private List<Integer> clickIds;
        private SparseArray<ClickListener> clickListeners;
        private float dimAmount = 0.5f;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private DismissListener dismissListener;


        public Builder() {

        }

        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * A second registration for the same id is ignored, so the first callback wins.
         */
        public <T> Builder setContentCallback(int textViewId, ContentBinder<T> callback) {
            if (contentIds == null) {
                contentIds = new ArrayList<>();
            }
            if (contentIds.contains(textViewId)) {
                return this;
            }
            contentIds.add(textViewId);
            if (contentCallbacks == null) {
                contentCallbacks = new SparseArray<>();
            }
            contentCallbacks.put(textViewId, callback);
            return this;
        }

        /**
         * As with content callbacks, the first listener registered for an id is kept and later
         * ones are ignored.
         */
        public Builder setClickListener(int viewId, ClickListener listener) {
            if (clickIds == null) {
                clickIds = new ArrayList<>();
            }
            if (clickIds.contains(viewId)) {
                return this;
            }
            clickIds.add(viewId);
            if (clickListeners == null) {
                clickListeners = new SparseArray<>();
            }
            clickListeners.put(viewId, listener);
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }

    }
}
