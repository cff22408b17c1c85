/*
 * Full-screen dialog offering the repurchase product. showIfAllowed checks config and activity
 * state, then shows the dialog with a show callback that sets the per-user shown flags. When the
 * view is created it observes the product stream, binds the first product, queries billing for its
 * store price and wires the pay button to the payment dialog. A successful payment records the
 * purchase, clears the repository and starts the login activity. On dismiss, the dismiss listener
 * learns whether a purchase succeeded.
 */
package com.drarivel.chat.onefree;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.drarivel.chat.im.events.CustomDialog;
import com.drarivel.chat.network.BillingManager;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.chat.ui.my.HolderActions;
import com.drarivel.chat.ui.my.PayDialogFragment;
import com.drarivel.video.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class RepurchaseDialog extends DialogFragment {

    /**
     * These views are assigned in bindViews before observation starts, because the observer writes
     * to them.
     */
    private TextView payBtnPrice, newPrice, originalPrice, discountText;

    private View payButton;

    private OneFreeViewModel viewModel;
    private CustomDialog.ToggleListener dismissListener;
    private CustomDialog.ShowListener showListener;

    private PayDialogFragment.PayCallback purchaseListener;
    /**
     * Set only in onSuccess and passed to the dismiss listener.
     */
    private boolean purchased = false;

    // ==================== 内部入口 ====================

    private static void showDialog(FragmentActivity activity, FragmentManager fm,
                                   CustomDialog.ToggleListener dismissListener,
                                   CustomDialog.ShowListener showListener,
                                   String trigger) {
        // Listeners are kept in instance fields rather than arguments, so a dialog the framework
        // recreates through the default constructor has none.
        RepurchaseDialog dialog = new RepurchaseDialog();
        if (dismissListener != null) {
            dialog.setDismissListener(dismissListener);
        }
        if (showListener != null) {
            dialog.setShowListener(showListener);
        }
        if (!TextUtils.isEmpty(trigger)) {
            dialog.setSource(trigger);
        }
        dialog.show(fm, RepurchaseDialog.class.getName());
    }


    private void setDismissListener(CustomDialog.ToggleListener l) {
        dismissListener = l;
    }

    private void setShowListener(CustomDialog.ShowListener l) {
        showListener = l;
    }


    private void bindProduct(ProductInfo pi) {
        payBtnPrice.setText(R.string.meet_dialog_freeone_benefit_btn);
        newPrice.setText(pi.getOriginalPriceText());
        // The coin count is halved with integer division and given the suffix " x2", so 101 coins
        // shows "50 x2".
        discountText.setText(String.valueOf(pi.coin / 2).concat(" x2"));

        // The strike-through flag is OR-ed into the existing flags so the other paint flags stay
        // set.
        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        originalPrice.setText(pi.getDisplayPrice());
    }


    private void bindPurchaseInfo(final ProductInfo product, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            return;
        }

        for (SkuDetails sd : skuDetailsList) {
            // Only the SKU matching the product id is used. The first match rebinds the views and
            // ends the loop, and a response without a match leaves the views as they were.
            if (TextUtils.equals(product.productId, sd.getSku())) {
                String priceCurrency = sd.getPriceCurrencyCode();
                long priceMicros = sd.getPriceAmountMicros();
                String priceText = sd.getPrice();
                // Billing values overwrite the product's own fields on the same object held in the
                // cached product list.
                product.formatPrice(priceCurrency, priceMicros);
                product.displayOriginalPrice = priceText;
                product.amountMicros = priceMicros;
                product.currency = priceCurrency;
                bindProduct(product);
                return;
            }
        }

    }

    private void setSource(String trigger) {
    }


    /**
     * All must hold: config enabled, activity present and not finishing, and state not saved.
     */
    private static boolean canShow(FragmentActivity activity) {
        if (!OneFreeHelper.isConfigEnabled()) {
            return false;
        }

        if (activity == null || activity.isFinishing()) {
            return false;
        }

        FragmentManager fm = activity.getSupportFragmentManager();

        // The fragment manager would throw on a show committed after state was saved.
        if (fm.isStateSaved()) {
            return false;
        }

        return true;
    }

    /**
     * 尝试展示老用户复购弹窗
     *
     * @param activity        当前 Activity
     * @param toggleListener  关闭回调
     * @param trigger 调用方标识
     * @return 是否成功展示（实际可用性需拉取商品后确认）
     */
    public static boolean showIfAllowed(FragmentActivity activity,
                                        CustomDialog.ToggleListener toggleListener,
                                        String trigger) {
        // true means only that the dialog was requested; the shown flags are set later, when the
        // dialog window appears.
        boolean allowed = canShow(activity);

        if (allowed) {
            showDialog(activity, activity.getSupportFragmentManager(), toggleListener,
                    dialog -> {
                        // Both per-user flags are written on show, so a dialog that never appears
                        // sets neither.
                        OneFreeHelper.markOneFreeShown();
                        OneFreeHelper.markOneFreeCdcShown();
                    }, trigger);
            return true;
        }
        return false;
    }


    private void showLoadError() {
        Toast.makeText(getContext(), R.string.click_to_refresh, Toast.LENGTH_SHORT).show();
        // The pay button becomes a retry, and observeProducts refetches because
        // getProductsLiveData does not reuse a stream in ERROR.
        payButton.setOnClickListener(v -> observeProducts());
        payButton.setEnabled(true);
        payBtnPrice.setText(R.string.meet_network_error_retry_btn);
    }

    /**
     * 唤起支付流程
     */
    private void startPurchase(final ProductInfo product) {
        prepareDismiss();

        if (isPurchaseHandled()) {
            return;
        }
        // The callback is created once per dialog and reused on later pay clicks; onDestroy and
        // onDismiss clear it.
        if (purchaseListener == null) {
            purchaseListener = new PayDialogFragment.PayCallback() {
                @Override
                public void onPaytmSelected() {

                }

                @Override
                public void onPayClicked() {
                    HolderActions.onRecycle(this);
                }

                @Override
                public void onGooglePaySelected() {

                }

                @Override
                public void onPaytmAvailable() {
                    HolderActions.onDetach(this);
                }

                @Override
                public void onFailed(int code) {
                }

                @Override
                public void onSuccess() {
                    // Recorded before dismissing so that onDismiss reports true to the dismiss
                    // listener.
                    purchased = true;
                    // dismissAllowingStateLoss avoids an exception if the activity state has
                    // already been saved.
                    if (isVisible()) {
                        dismissAllowingStateLoss();
                    }
                    // shouldShowOneFree turns false, and the next repository instance starts with
                    // no cached products.
                    OneFreeRepository.getInstance().clearCache();
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        LoginCherryActivity.start(activity);
                    }
                }
            };
        }
        PayDialogFragment.showWithCallback(getActivity(), product, purchaseListener, true);
    }


    private void bindViews(View v) {
        payButton = v.findViewById(R.id.pay);
        payBtnPrice = v.findViewById(R.id.pay_btn_price);
        newPrice = v.findViewById(R.id.new_price);
        originalPrice = v.findViewById(R.id.original_price);
        discountText = v.findViewById(R.id.discount);
        // Observation starts only after every view field is assigned, because the observer writes
        // to them.
        observeProducts();
        v.findViewById(R.id.close).setOnClickListener(x -> dismissAllowingStateLoss());
    }

    private void queryPurchaseDetails(final ProductInfo product) {
        // Queries one in-app SKU, and the callback holds the dialog weakly so a pending query does
        // not keep a closed dialog alive.
        BillingManager.getInstance().querySkuDetails("inapp", Collections.singletonList(product.productId),
                new PurchaseQueryCallback(product, RepurchaseDialog.this));
    }

    private static boolean isPurchaseHandled() {
        return false;
    }

    private void observeProducts() {
        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.getOneFreeProducts().observe(getViewLifecycleOwner(), resource -> {
            if (resource == null || resource.getStatus() == null) return;

            switch (resource.getStatus()) {
                case LOADING:
                    payButton.setEnabled(false);
                    payBtnPrice.setText(R.string.loading);
                    break;

                case SUCCESS:
                    List<ProductInfo> products = resource.getData();
                    // A successful but empty list is handled like an error.
                    if (products == null || products.isEmpty()) {
                        showLoadError();
                        return;
                    }
                    // Only the first product is offered, and its server prices show until the
                    // billing query replaces them.
                    ProductInfo product = products.get(0);

                    bindProduct(product);
                    queryPurchaseDetails(product);
                    // Clicks are enabled only once a product is bound; during LOADING the button
                    // stays disabled.
                    payButton.setOnClickListener(v -> startPurchase(product));
                    payButton.setEnabled(true);
                    break;

                case ERROR:

                    showLoadError();
                    break;
            }
        });
    }

    private void prepareDismiss() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            super.onActivityCreated(savedInstanceState);
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // requestFeature must come before super.onActivityCreated, which sets the dialog's content
        // view; after that it throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Dims what is behind the dialog to 70% and sizes the window to the full display in
        // pixels.
        params.dimAmount = 0.7f;
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        window.setAttributes(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Consumes every back key event, so the back key never closes the dialog.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // Forwards the show event, which is where showIfAllowed's listener sets the shown flags.
        dialog.setOnShowListener(dialogInterface -> {
            if (showListener != null) {
                showListener.onShow(dialogInterface);
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.meet_dialog_old_user_repurchase, container, false);
        // Scoped to this fragment, but the data comes from the repository singleton and outlives
        // the ViewModel.
        viewModel = new ViewModelProvider(this).get(OneFreeViewModel.class);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        dismissListener = null;
        purchaseListener = null;
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            // Tells the listener whether a payment succeeded, then drops both listeners so they
            // fire at most once and are not retained.
            dismissListener.onToggle(purchased);
        }

        dismissListener = null;
        purchaseListener = null;

        super.onDismiss(dialog);
    }

    /**
     * A static nested class, so it holds no implicit reference to the dialog.
     */
    private static class PurchaseQueryCallback implements SkuDetailsResponseListener {

        private final ProductInfo product;
        private WeakReference<RepurchaseDialog> dialogRef;

        public PurchaseQueryCallback(ProductInfo product, RepurchaseDialog dialog) {
            this.product = product;
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            // Results that arrive after the dialog is collected or detached are ignored, because
            // bindPurchaseInfo touches its views.
            if (dialogRef.get() == null || !dialogRef.get().isAdded()) {
                return;
            }
            dialogRef.get().bindPurchaseInfo(product, skuDetailsList);
        }
    }
}
