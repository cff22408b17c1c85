/*
 * Shows a single-offer recharge popup for a video chat: on construction it fetches the product
 * list from the server, renders the first product with its server price, then asks Google Play
 * billing for that product's localized price and overwrites it when a good response arrives.
 * Tapping the offer opens PayDialogFragment, whose result comes back through RechargeCallback, is
 * forwarded to the caller's PayCallback and then closes the dialog. Every async callback holds the
 * dialog only weakly, and dismiss() drops the activity reference, so code that needs the activity
 * must fetch it before dismissing.
 */
package com.drarivel.chat.ui.videochat;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.BillingManager;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.my.HolderActions;
import com.drarivel.chat.ui.my.PayDialogFragment;
import com.drarivel.chat.ui.my.WalletDialog;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.Logger;
import com.drarivel.video.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RechargeDialog extends Dialog implements View.OnClickListener {
    /**
     * Weak so an open dialog does not keep a finished activity alive; set to null by dismiss(),
     * after which getActivity() returns null.
     */
    private WeakReference<FragmentActivity> contextRef;
    private TextView coinNumberView;
    private TextView priceView;
    private TextView priceDescView;
    private TextView discountView;
    private ImageView hotIcon;
    private ViewGroup coinContainer;
    /**
     * The caller's listener, which may be null. Package-private so RechargeCallback can forward to
     * it, and the same object is handed to WalletDialog.
     */
    PayDialogFragment.PayCallback callback;
    private final String fromPage;
    private String babyId;
    /**
     * Set only by ProductListCallback from the server response and null until then; queryProducts,
     * updatePrices and the offer click each treat null or empty as having no offer.
     */
    private List<ProductInfo> products;
    /**
     * Ids sent to the SKU query; refilled on each queryProducts call.
     */
    private List<String> productIds = new ArrayList<>();
    /**
     * Written by RechargeCallback with a channel tag when the user picks a payment channel.
     */
    private String payChannel;
    private WalletDialog walletDialog;

    public RechargeDialog(FragmentActivity context, PayDialogFragment.PayCallback callback, String fromPage, String babyId) {
        super(context, R.style.DialogStyle);
        // Asks BillingManager to restore purchases as soon as the dialog is built, before the
        // product list is requested.
        BillingManager.getInstance().restorePurchases();
        // Window attributes are set before setContentView, while the dialog is not yet shown.
        setupWindow();
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.fromPage = fromPage;
        this.babyId = babyId;
        // Back presses and outside taps cannot close it; it closes through onClick, a failed load
        // or a pay result.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.meet_dialog_recharge);
        bindViews();

        // The list is requested as soon as the dialog is constructed, whether or not show() has
        // been called yet.
        requestRechargeList();

    }

    /**
     * Renders only the first product and starts the Play price lookup for it. A missing or empty
     * list dismisses the dialog because there is nothing to offer.
     */
    private void queryProducts() {
        if (products == null || products.isEmpty()) {
            dismiss();
            return;
        }
        ProductInfo product = products.get(0);
        // Cleared so repeated calls send only the current first product's id instead of piling up
        // ids.
        productIds.clear();

        if (product != null) {
            priceView.setText(product.getOriginalPriceText());
            productIds.add(product.productId);
            coinNumberView.setText(String.valueOf(product.coin));
            // A discount takes precedence over the hot flag: with discount 30 the discount icon
            // shows and the text reads "30%" over "off"; with discount 0 and hot 1 only the best
            // icon shows.
            if (product.discount > 0) {
                hotIcon.setVisibility(View.VISIBLE);
                hotIcon.setImageResource(R.drawable.meet_vip_discount_icon);
                discountView.setVisibility(View.VISIBLE);
                discountView.setText(product.discount + "%\noff");
            } else if (product.hot == 1) {
                hotIcon.setVisibility(View.VISIBLE);
                hotIcon.setImageResource(R.drawable.meet_vip_best_icon);
            } else {
                discountView.setVisibility(View.GONE);
                hotIcon.setVisibility(View.GONE);
            }

        }
        // "inapp" is the one-time product type in Play Billing. The listener holds the dialog
        // weakly and ends in updatePrices; if the first product is null the id list is empty but
        // the query still runs.
        BillingManager.getInstance().querySkuDetails("inapp", productIds, new PurchaseListener(this));
    }

    /**
     * A null product is reported as failure code -1. A missing activity is only logged, so the
     * caller gets no callback in that case.
     */
    private void startPay(ProductInfo product) {
        if (product == null) {
            if (callback != null) {
                callback.onFailed(-1);
            }
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Logger.logDebug("RechargeDialog", "start pay failed, because the context activity is finished!");
            return;
        }
        // The pay sheet reports back through a weakly held RechargeCallback, which forwards the
        // result to callback and dismisses this dialog.
        PayDialogFragment.showWithBaby(activity, product, fromPage, babyId, new RechargeCallback(this));
    }

    private FragmentActivity getActivity() {
        if (contextRef != null) {
            return contextRef.get();
        }
        return null;
    }

    private void bindViews() {
        coinContainer = findViewById(R.id.coin1);
        coinContainer.setOnClickListener(this);
        priceDescView = findViewById(R.id.price_desc);
        // The tip string is formatted with the integer 2 as its argument.
        priceDescView.setText(MeetCherryApp.getInstance().getString(R.string.video_recharge_tip, 2));
        coinNumberView = findViewById(R.id.coin1_coin_number);

        priceView = findViewById(R.id.coin1_price);
        priceView.setOnClickListener(this);
        discountView = findViewById(R.id.discount_tv);
        hotIcon = findViewById(R.id.hot_icon);
        findViewById(R.id.close_icon).setOnClickListener(this);
        findViewById(R.id.tv_more_prodt).setOnClickListener(this);

    }

    private void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 80% of the screen width, so a 1080 px screen gives 864 px; the height fills the screen.
        layoutParams.width = (int) (DisplayUtils.getScreenWidth() * 0.8f);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.dimAmount = 0.7f;
        // This assignment replaces any existing flags with FLAG_DIM_BEHIND alone, which together
        // with dimAmount 0.7 darkens the screen behind the dialog.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.RGBA_8888;
        window.setAttributes(layoutParams);
    }

    private void requestRechargeList() {
        // Fetched on the io scheduler and delivered on the main thread, so the callback can touch
        // views directly.
        RetrofitClient.createService(UserApi.class).getCurrencyByScene("WRECHARGE", PrefStore.getCurrency())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProductListCallback(this));
    }

    /**
     * rx安全的弱引用，避免Rechargediag被回收后，进入回调导致的crash
     */
    private static class ProductListCallback extends SimpleObserver<GenericResponse<List<ProductInfo>>> {
        private WeakReference<RechargeDialog> ownerRef;

        ProductListCallback(RechargeDialog dialog) {
            this.ownerRef = new WeakReference<>(dialog);
        }

        private RechargeDialog getOwner() {
            return ownerRef != null ? ownerRef.get() : null;
        }

        @Override
        public void onNext(GenericResponse<List<ProductInfo>> listGenericResponse) {
            super.onNext(listGenericResponse);
            RechargeDialog dialog = getOwner();
            if (dialog == null) {
                return;
            }
            // A null response, a failed status or a null result each dismiss the dialog. An empty
            // list passes this check and is dismissed later by queryProducts.
            if (listGenericResponse == null || !listGenericResponse.isSuccess() || listGenericResponse.result == null) {
                dialog.dismiss();
                return;
            }
            dialog.products = listGenericResponse.result;
            dialog.queryProducts();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            RechargeDialog dialog = getOwner();
            if (dialog == null) {
                return;
            }
            // Any stream error closes the dialog.
            dialog.dismiss();
        }
    }

    /**
     * 谷歌充值回调，为了避免rechragdialog被销毁后造成crash,封装一层弱引用
     */
    private static class PurchaseListener implements SkuDetailsResponseListener {

        private WeakReference<RechargeDialog> ownerRef;

        public PurchaseListener(RechargeDialog dialog) {
            this.ownerRef = new WeakReference<>(dialog);
        }

        private RechargeDialog getOwner() {
            return ownerRef != null ? ownerRef.get() : null;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // When the response code is non-zero the prices loaded from the server stay on screen.
            if (billingResult.getResponseCode() != 0) {
                return;
            }
            RechargeDialog dialog = getOwner();
            // Prices are applied only while the dialog is still on screen; a dismissed or
            // collected dialog ignores the response.
            if (dialog != null && dialog.isShowing()) {
                dialog.updatePrices(skuDetailsList);
            }
        }
    }

    /**
     * 底层充值回调，为了避免rechragdialog被销毁后造成crash,在这一层添加一层弱引用
     */
    private static class RechargeCallback implements PayDialogFragment.PayCallback {

        private WeakReference<RechargeDialog> ownerRef;

        RechargeCallback(RechargeDialog dialog) {
            ownerRef = new WeakReference<>(dialog);
        }

        private RechargeDialog getOwner() {
            return ownerRef != null ? ownerRef.get() : null;
        }

        @Override
        public void onPaytmSelected() {
            // Forwards the choice to the outer callback first, then records the channel tag on the
            // dialog.
            RechargeDialog dialog = getOwner();
            if (dialog == null) {
                return;
            }
            if (dialog.callback != null) {
                dialog.callback.onPaytmSelected();
            }
            dialog.payChannel = "cr_paytm";
        }

        @Override
        public void onPayClicked() {
            HolderActions.onRecycle(this);
        }

        @Override
        public void onGooglePaySelected() {
            RechargeDialog dialog = getOwner();
            if (dialog == null) {
                return;
            }
            if (dialog.callback != null) {
                dialog.callback.onGooglePaySelected();
            }
            dialog.payChannel = "cr_gppay";

        }

        @Override
        public void onPaytmAvailable() {
            HolderActions.onDetach(this);
        }

        @Override
        public void onFailed(int code) {
            // Forwards the code to the outer callback, then closes the dialog once the caller has
            // been told.
            RechargeDialog dialog = getOwner();
            if (dialog == null) {
                return;
            }
            if (dialog.callback != null) {
                dialog.callback.onFailed(code);
                dialog.dismiss();
            }
        }

        @Override
        public void onSuccess() {
            RechargeDialog dialog = getOwner();
            if (dialog == null) {
                return;
            }
            if (dialog.callback != null) {
                dialog.callback.onSuccess();
                dialog.dismiss();
            }
        }
    }

    /**
     * 商品金额从api拿回来之间填的是活动前的和discount，等价格查询时候再把实际的展示出来
     */
    public void updatePrices(List<SkuDetails> skuDetailsList) {
        // A missing product list dismisses, as in queryProducts. An empty SKU list leaves the
        // server prices on screen.
        if (products == null || products.isEmpty()) {
            dismiss();
            return;
        }

        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            return;
        }
        // Each product takes its price text, micros and currency from the SKU with the same id;
        // break stops at the first match, and products with no match keep their server values. For
        // example, a SKU priced at 1990000 micros sets amountMicros to 1990000, which is 1.99 in
        // its currency.
        for (ProductInfo product : products) {
            for (SkuDetails details : skuDetailsList) {
                if (TextUtils.equals(product.productId, details.getSku())) {
                    product.displayOriginalPrice = details.getPrice();
                    product.amountMicros = details.getPriceAmountMicros();
                    product.currency = details.getPriceCurrencyCode();
                    break;
                }
            }
        }

        // Only the first product is on screen, so only its price view is refreshed.
        ProductInfo product = products.get(0);
        priceView.setText(product.getOriginalPriceText());
    }

    @Override
    public void dismiss() {
        // The reference is dropped after super.dismiss(), so later getActivity() calls, including
        // those from pending callbacks, return null.
        super.dismiss();
        contextRef = null;
    }

    @Override
    public void onClick(View v) {
        // Branches that break fall through to dismiss() at the end; branches that return leave the
        // dialog open.
        switch (v.getId()) {
            case R.id.close_icon:
                if (callback == null) {
                    return;
                }
                // Closing counts as a failed purchase with code -1.
                callback.onFailed(-1);
                break;
            case R.id.coin1:
                // Highlights the tapped offer. The dialog stays open while the pay sheet runs, and
                // RechargeCallback closes it when a result arrives.
                coinContainer.setBackground(MeetCherryApp.getInstance().getResources().getDrawable(R.drawable.meet_vip_red_border));
                if (products == null || products.size() < 1) {
                    if (callback != null) {
                        callback.onFailed(-1);
                    }
                } else {
                    startPay(products.get(0));
                }
                return;
            case R.id.tv_more_prodt:
                // The activity is read here, before the dismiss() below clears contextRef.
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // WalletDialog gets the same outer callback, so its results go straight to the
                // caller and not through this dialog.
                walletDialog = WalletDialog.newInstance(fromPage, babyId, callback);
                walletDialog.show(activity.getSupportFragmentManager(), "wallet_dialog");
                break;
            default:
                return;
        }
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BillingManager.getInstance().clearListener();
    }

    @Override
    public void show() {
        super.show();
    }
}
