/*
 * Shows a bottom sheet of coin products in a three-column grid above the user's coin balance. On
 * creation it loads the COIN product list from the server for the stored currency. It then asks
 * the billing library for store prices for those product ids and copies them onto the matching
 * products. Tapping a product opens the payment dialog, whose result comes back through a weakly
 * held callback and is passed on to the caller's PayCallback. The network, billing and payment
 * callbacks reach this dialog only through a WeakReference, and those that need it do nothing once
 * it has been collected.
 */
package com.drarivel.chat.ui.my;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.BillingManager;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.network.model.VipCoinInfo;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.BaseCherryAdapter;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.Logger;
import com.drarivel.video.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalletDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private TextView coinRemainText;

    private RecyclerView recyclerView;

    ProductAdapter adapter;

    private String babyId;
    private String fromPage;

    /**
     * Records the payment channel last picked, as reported through WeakCallback.
     */
    private String payChannel;

    /**
     * Set by newInstance and kept in a field, not in the arguments Bundle; every WeakCallback
     * method that forwards to it checks it for null first.
     */
    private PayDialogFragment.PayCallback callback;

    /**
     * Latest server product list. onBillingDetailsLoaded writes store prices into these
     * ProductInfo objects in place, then asks the adapter to redraw.
     */
    private List<ProductInfo> products = new ArrayList<>();

    /**
     * Product ids in the same order as products, sent as the billing query.
     */
    private List<String> productIds = new ArrayList<>();

    /**
     * fromPage and babyId go into the arguments, which onCreate reads back; the callback is set
     * directly on the instance.
     */
    public static WalletDialog newInstance(String fromPage, String babyId, PayDialogFragment.PayCallback callback) {
        WalletDialog walletDialog = new WalletDialog();
        Bundle bundle = new Bundle();
        bundle.putString("from_page", fromPage);
        bundle.putString("attach_babyid", babyId);
        walletDialog.setArguments(bundle);
        walletDialog.setCallback(callback);
        return walletDialog;
    }

    private void setCoinText(int coin) {
        coinRemainText.setText(String.valueOf(coin));
    }

    private void initViews(View view) {
        view.findViewById(R.id.imv_back).setOnClickListener(this);
        coinRemainText = view.findViewById(R.id.tv_coin_remain);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Three columns; the item decoration below assumes the same count.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ProductAdapter(getContext());

        // Passes a WeakCallback rather than this dialog, so the payment dialog holds it only
        // weakly. Nothing opens when the activity is gone or finishing.
        adapter.setOnItemClickListener((itemView, position) -> {
            ProductInfo info = adapter.getItem(position);
            FragmentActivity activity = getActivity();
            if(activity != null && !activity.isFinishing()) {
                PayDialogFragment.showWithBaby(activity, info, fromPage, babyId, new WeakCallback(this));
            }
        });
        recyclerView.setAdapter(adapter);
        // 10dp converted to pixels once and reused for every item's offsets.
        int spacing = DisplayUtils.dpToPx(MeetCherryApp.getInstance(), 10.0f);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int p = parent.getChildAdapterPosition(view);
                // Every item gets spacing below it, and only the third item of each row (positions
                // 2, 5, 8 and so on) also gets it on the right: position 4 gets (0, 0, 0,
                // spacing), position 5 gets (0, 0, spacing, spacing). A view with no adapter
                // position (-1) takes the else branch, since -1 % 3 is -1 in Java.
                if (p % 3 == 2) {
                    outRect.set(0, 0, spacing, spacing);
                } else {
                    outRect.set(0, 0, 0, spacing);
                }
            }
        });
    }

    private void setCallback(PayDialogFragment.PayCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces both lists with the server result and shows the products with their server prices.
     * It then queries store details for those ids as in-app items, and the answer arrives in
     * onBillingDetailsLoaded through BillingListener.
     */
    private void onProductsLoaded(List<ProductInfo> productInfoList) {

        products.clear();
        products.addAll(productInfoList);
        productIds.clear();
        for (ProductInfo i:
                products) {
            productIds.add(i.productId);
        }
        adapter.replaceAll(products);
        BillingManager.getInstance().querySkuDetails("inapp",
                productIds, new BillingListener(this));
    }

    /**
     * Shows the balance held in UserSession; onCreateView may overwrite it right after with
     * UserBalanceManager's value.
     */
    private void refreshCoinBalance() {
        coinRemainText.setText(String.valueOf(UserSession.getBalance()));
    }

    // cannot leak WalletDialog
    private static class BillingListener implements SkuDetailsResponseListener {

        private WeakReference<WalletDialog> outerRef;

        BillingListener(WalletDialog outer) {
            outerRef = new WeakReference<>(outer);
        }

        private WalletDialog getOuter() {
            if (outerRef != null) {
                return outerRef.get();
            }
            return null;
        }
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            WalletDialog wallet = getOuter();
            // isAdded() is false once the fragment is no longer attached to an activity, and the
            // billing answer is then dropped.
            if (wallet == null || !wallet.isAdded()) {
                return;
            }
            wallet.onBillingDetailsLoaded(list);
        }
    }
    /**
     * Copies store price data onto the products whose productId equals skuDetails.getSku(). Unmatched
     * products keep their server values, and a null or empty list changes nothing.
     */
    private void onBillingDetailsLoaded(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            return;
        }
        for (ProductInfo productInfo : products) {
            for (SkuDetails skuDetails : skuDetailsList) {
                // The inner loop stops at the first SKU with the same id, so any later duplicates
                // in the store list are ignored.
                if (TextUtils.equals(productInfo.productId, skuDetails.getSku())) {
                    productInfo.displayOriginalPrice = skuDetails.getPrice();
                    // The billing library reports this as the price times one million, so 1.99
                    // arrives as 1990000.
                    productInfo.amountMicros = skuDetails.getPriceAmountMicros();
                    productInfo.currency = skuDetails.getPriceCurrencyCode();
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests the COIN product list for the stored currency. The balance shown comes from
     * UserSession and UserBalanceManager instead.
     */
    private void loadProducts() {
        RetrofitClient.createService(UserApi.class).getCurrencyList("COIN",
                PrefStore.getCurrency()).enqueue(new ProductListCallback(this));
    }

    /**
     * Holds the dialog weakly; unlike BillingListener it checks only that the dialog still exists,
     * not isAdded().
     */
    private static class ProductListCallback implements Callback<GenericResponse<List<ProductInfo>>> {

        private WeakReference<WalletDialog> outerRef;

        ProductListCallback(WalletDialog outer) {
            outerRef = new WeakReference<>(outer);
        }

        private WalletDialog getOuter() {
            if (outerRef != null) {
                return outerRef.get();
            }
            return null;
        }
        @Override
        public void onFailure(Call<GenericResponse<List<ProductInfo>>> call, Throwable t) {
            Logger.logError("WalletDialog", t.getMessage());
        }

        @Override
        public void onResponse(Call<GenericResponse<List<ProductInfo>>> call, Response<GenericResponse<List<ProductInfo>>> response) {
            WalletDialog wallet = getOuter();
            if (wallet == null) {
                return;
            }
            GenericResponse<List<ProductInfo>> productResponse = response.body();
            // A missing body, a failed flag and a null result all go to onFailure, which only
            // logs, so the grid keeps whatever it showed.
            if (productResponse != null && productResponse.isSuccess() && productResponse.result != null) {
                wallet.onProductsLoaded(productResponse.result);
            } else {
                onFailure(call, new Throwable("data is not success or null"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener. dismissAllowingStateLoss also works
        // after the host has saved its state.
        if (v.getId() == R.id.imv_back) {
            // back click
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the billing manager to restore purchases on every creation of the dialog, before
        // the arguments are read.
        BillingManager.getInstance().restorePurchases();
        Bundle bundle = getArguments();
        if (bundle != null) {
            babyId = bundle.getString("attach_babyid");
            fromPage = bundle.getString("from_page");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_wallet_dialog, container);
        initViews(v);
        // Shows the UserSession balance first, then overwrites it with UserBalanceManager's cached
        // value when one exists.
        refreshCoinBalance();
        loadProducts();
        VipCoinInfo coinInfo = UserBalanceManager.getInstance().getBalance().getValue();
        if (coinInfo != null) {
            setCoinText(coinInfo.getCoin());
        }
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Passes payment events to the caller's PayCallback through a weakly held dialog, recording
     * the chosen channel on the way. A failure closes the dialog with dismiss() and a success with
     * dismissAllowingStateLoss(), in both cases only when a caller callback exists.
     */
    private static class WeakCallback implements PayDialogFragment.PayCallback {

        private WeakReference<WalletDialog> outerRef;

        WeakCallback(WalletDialog wallet) {
            outerRef = new WeakReference<>(wallet);
        }

        private WalletDialog getOuter() {
            if (outerRef != null) {
                return outerRef.get();
            }
            return null;
        }

        @Override
        public void onPaytmSelected() {
            WalletDialog walletDialog = getOuter();
            if (walletDialog == null) {
                return;
            }
            walletDialog.payChannel = "cr_paytm";
            if (walletDialog.callback != null) {
                walletDialog.callback.onPaytmSelected();
            }
        }

        @Override
        public void onPayClicked() {
            HolderActions.onRecycle(this);
        }

        @Override
        public void onGooglePaySelected() {
            WalletDialog walletDialog = getOuter();
            if (walletDialog == null) {
                return;
            }
            walletDialog.payChannel = "cr_gppay";
            if (walletDialog.callback != null) {
                walletDialog.callback.onGooglePaySelected();
            }
        }

        @Override
        public void onPaytmAvailable() {
            HolderActions.onDetach(this);
        }

        @Override
        public void onFailed(int code) {
            WalletDialog walletDialog = getOuter();
            if (walletDialog == null) {
                return;
            }
            if (walletDialog.callback != null) {
                walletDialog.callback.onFailed(code);
                walletDialog.dismiss();
            }
        }

        @Override
        public void onSuccess() {
            WalletDialog walletDialog = getOuter();
            if (walletDialog == null) {
                return;
            }
            if (walletDialog.callback != null) {
                walletDialog.callback.onSuccess();
                walletDialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Adds the sheet in its own transaction committed with commitAllowingStateLoss, so showing it
     * after the host has saved state does not throw; the commit runs asynchronously.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction;
        transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Non-static, so onCreateViewHolder can inflate items with the dialog's own context.
     */
    class ProductAdapter extends BaseCherryAdapter<ProductInfo> {

        ProductAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(WalletDialog.this.getContext()).inflate(R.layout.layout_item_product, parent, false);
            return new ProductViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            ProductInfo productInfo = getItem(position);
            productHolder.bind(productInfo);
        }

        class ProductViewHolder extends ItemViewHolder {

            private TextView coinCountText;

            private TextView priceText;

            private TextView discountText;

            private ImageView hotIcon;

            ProductViewHolder(View itemView) {
                super(itemView);
                bindViews();
            }

            private void bindViews() {
                coinCountText = itemView.findViewById(R.id.tv_coin_count);
                priceText = itemView.findViewById(R.id.tv_coin_price);
                discountText = itemView.findViewById(R.id.discount_tv);
                hotIcon = itemView.findViewById(R.id.hot_icon);
            }

            /**
             * A discount above zero shows the discount icon and a badge such as "20%" over "off"
             * for 20. Otherwise, hot equal to 1 shows the best-value icon, and any other product
             * hides both the icon and the discount text.
             */
            void bind(ProductInfo data) {
                coinCountText.setText(String.valueOf(data.coin));
                priceText.setText(data.getOriginalPriceText());
                if (data.discount > 0) {
                    hotIcon.setVisibility(View.VISIBLE);
                    hotIcon.setImageResource(R.drawable.meet_vip_discount_icon);
                    discountText.setVisibility(View.VISIBLE);
                    discountText.setText(data.discount + "%" + "\n" + "off");
                } else if (data.hot == 1) {
                    hotIcon.setVisibility(View.VISIBLE);
                    hotIcon.setImageResource(R.drawable.meet_vip_new_best_icon);
                } else {
                    discountText.setVisibility(View.GONE);
                    hotIcon.setVisibility(View.GONE);
                }
            }
        }
    }
}
