/*
 * Shows a bottom-sheet payment dialog for one product and runs the purchase through either Google
 * Play Billing or a configured third-party pay channel. On the Play path, launchGooglePay queries
 * SKU details, PurchasesQueryListener launches the billing flow, and ProductDetailsListener hands
 * the results to onPurchasesUpdated. The purchase is then checked by the server through PayApi,
 * and AcknowledgeListener or ConsumeListener finishes it before onPaySuccess runs. The third-party
 * path calls PayHandler.pay and counts as successful only when integer event 4 reaches onEvent
 * while the paying flag is set. Billing listeners hold the dialog through weak references and drop
 * results once it is no longer added; closing a normal-mode dialog with third-party pay enabled
 * may open a try-mode copy.
 */
package com.drarivel.chat.ui.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.analytics.AppsFlyerTracker;
import com.drarivel.chat.config.CallBlockManager;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.network.BillingManager;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.ServerException;
import com.drarivel.chat.network.api.PayApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.network.model.PurchaseInfo;
import com.drarivel.chat.payment.PayChannelCallback;
import com.drarivel.chat.payment.PayConfigs;
import com.drarivel.chat.payment.PayHandler;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.guide2.GuideFlagStore;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.utils.AppUtils;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.chat.vip.VipManager;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Instances are built only through the static show helpers. Product, source page and attached id
 * go into the arguments bundle, while the callback and the flags set by setters live only in
 * fields.
 */
public class PayDialogFragment extends BottomSheetDialogFragment {

    /**
     * Sent with analytics events as cr_baby_id; read from the attach_babyid argument and may be
     * null.
     */
    private String babyId;
    /**
     * Existing subscription passed by showWithSubscription. When it is set for a VIP subscription
     * product, launchGooglePay refuses to start a purchase and an empty purchase list counts as
     * success.
     */
    private PurchaseInfo subscription;

    private ProductInfo product;
    /**
     * Set before show and cleared in onDestroy, so every call into it is null-checked.
     */
    private PayCallback callback;
    private CherryDialog loadingDialog;

    /**
     * Third-party handler fetched from PayConfigs in onViewCreated; while it is null,
     * startPayChannel returns at once and no icon is set.
     */
    private PayHandler payChannel;

    /**
     * Set true only by startPayChannel. onEvent ignores success event 4 while it is false, and
     * launchGooglePay clears it.
     */
    private boolean paying = false;

    private String fromPage = "other";
    /**
     * Channel label sent with success events and appended to the pay_success_ counter; set per
     * path in launchGooglePay or startPayChannel.
     */
    private String payType;
    /**
     * Channel-specific click event sent by reportPayClick. It stays null in try mode because only
     * the normal layout sets it, so try-mode clicks send no extra events.
     */
    private String clickEvent = null;
    private boolean paytmEnabled;

    /**
     * Either type_normal (channel chooser) or type_try (single try button); only showTryPayDialog
     * puts a new instance into type_try.
     */
    private String payMode = "type_normal";
    /**
     * True when the normal layout found third-party pay enabled; onDestroy then offers the try
     * dialog.
     */
    private boolean showTryOnExit = false;

    /**
     * Decided in onCreate. When true, the layout is empty and the dialog goes straight into Google
     * Pay with no visible chooser and no dimming.
     */
    private boolean noDimBackground = false;
    /**
     * A silent success skips the guide-flag reset in onPaySucceeded.
     */
    private boolean silent;
    private boolean paySucceeded;
    /**
     * Gate for showTryPayDialog; it is set only by the show helpers and not by any loading done in
     * this class.
     */
    private boolean productsLoaded;
    /**
     * Manager last passed to show, reused to open the try dialog after this one is destroyed.
     */
    private FragmentManager fragmentManager;

    private static PayDialogFragment createInstance(ProductInfo product, String fromPage, PayCallback callback) {
        return createInstanceWithBaby(product, fromPage, null, callback);
    }

    private static PayDialogFragment createInstanceWithBaby(ProductInfo product, String fromPage, String babyId,
            PayCallback callback) {

        Bundle arguments = new Bundle();
        // Stored as Serializable under the class's simple name, the same key onCreate reads it
        // back with.
        arguments.putSerializable(ProductInfo.class.getSimpleName(), product);
        arguments.putString("from_page", fromPage);
        arguments.putString("attach_babyid", babyId);

        PayDialogFragment fragment = new PayDialogFragment();
        fragment.setArguments(arguments);
        fragment.setCallback(callback);
        return fragment;
    }

    /**
     * errCode is -1 for network or server errors, or a Play Billing response code. In type_try the
     * dialog stays open; in type_normal it is dismissed. VIP state is refreshed in every case.
     */
    private void notifyFailed(int errCode) {
        if (callback != null) {
            callback.onFailed(errCode);
        }
        if ("type_normal".equals(payMode)) {
            dismissAllowingStateLoss();
        }
        VipManager.getInstance().refresh();
    }

    /**
     * Opens with an existing subscription and marks it as loaded and silent, so a success leaves
     * the guide flags untouched.
     */
    public static void showWithSubscription(
            FragmentActivity activity,
            ProductInfo productInfo,
            PurchaseInfo purchaseInfo,
            String fromPage,
            String babyId,
            PayCallback callback) {

        PayDialogFragment fragment = createInstanceWithBaby(productInfo, fromPage, babyId, callback);
        fragment.setSubscription(purchaseInfo);
        fragment.setProductsLoaded(true);
        fragment.setSilent(true);
        fragment.show(activity.getSupportFragmentManager(), PayDialogFragment.class.getSimpleName());
    }

    /**
     * A null fromPage falls back to other in onCreate.
     */
    public static void showWithCallback(FragmentActivity activity, ProductInfo product,
            PayCallback callback, boolean isDirectCall) {
        showWithFromPage(activity, product, null, callback, isDirectCall);
    }

    /**
     * isDirectCall becomes productsLoaded, which decides whether closing may open the try dialog.
     */
    public static void showWithFromPage(FragmentActivity activity, ProductInfo product, String fromPage,
            PayCallback callback, boolean isDirectCall) {
        PayDialogFragment fragment = createInstance(product, fromPage, callback);
        fragment.setProductsLoaded(isDirectCall);
        fragment.show(activity.getSupportFragmentManager(), PayDialogFragment.class.getSimpleName());
    }

    /**
     * Leaves productsLoaded false, so this dialog never opens a try copy when it closes.
     */
    public static void showWithBaby(FragmentActivity activity, ProductInfo product, String fromPage,
            String babyId, PayCallback callback) {
        PayDialogFragment fragment = createInstanceWithBaby(product, fromPage, babyId, callback);
        fragment.show(activity.getSupportFragmentManager(), PayDialogFragment.class.getSimpleName());
    }

    /**
     * Always marks products as loaded; here isDirectCall controls silence instead.
     */
    public static void showWithBabyAndSilent(
            FragmentActivity activity,
            ProductInfo product,
            String fromPage,
            String babyId,
            PayCallback callback,
            boolean isDirectCall) {

        PayDialogFragment fragment = createInstanceWithBaby(product, fromPage, babyId, callback);
        fragment.setProductsLoaded(true);
        fragment.setSilent(isDirectCall);
        fragment.show(activity.getSupportFragmentManager(), PayDialogFragment.class.getSimpleName());
    }

    public static void showWithBabyDefault(
            FragmentActivity activity,
            ProductInfo product,
            String fromPage,
            String babyId,
            PayCallback callback) {
        showWithBabyAndSilent(activity, product, fromPage, babyId, callback, false);
    }

    private void setSubscription(PurchaseInfo subscription) {
        this.subscription = subscription;
    }

    private void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends the action event with channel, attached id, source page, displayed price and product
     * id; product must be non-null here.
     */
    private void reportPayEvent(String category, String action) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("cr_paytype", payType);
        params.put("cr_baby_id", babyId);
        params.put("cr_k_from", fromPage);
        params.put("cr_price", product.getOriginalPriceText());
        params.put("cr_prod_id", product.productId);
        AppsFlyerTracker.reportEvent(action, params);
    }

    private void showToast(int textId) {
        Context context = MeetCherryApp.getAppContext();
        Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs after the server accepts the purchase. Subscriptions are acknowledged, which Play
     * Billing requires for a purchase to be kept, and one-time products are consumed, which also
     * lets them be bought again. Both listeners report back through onPaySuccess or
     * onPurchaseError.
     */
    private void acknowledgeOrConsume(Purchase purchases) {
        dismissLoading();
        if (product.isVipSub()) {
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchases.getPurchaseToken());
            AcknowledgePurchaseParams params = builder.build();
            BillingManager.getInstance()
                    .acknowledgePurchase(
                            params,
                            new AcknowledgeListener(PayDialogFragment.this, purchases));
        } else {
            ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
            consumeParamsBuilder.setPurchaseToken(purchases.getPurchaseToken());
            ConsumeParams params = consumeParamsBuilder.build();
            BillingManager.getInstance()
                    .consumePurchase(params, new ConsumeListener(PayDialogFragment.this, purchases));
        }
    }

    /**
     * Only the three known channel names produce an event; any other name returns without
     * reporting.
     */
    private void trackPayChannelClick(String channel) {
        String eventString = null;
        if (channel.equals("cr_gppay")) {
            eventString = "cr_click_gppay";
        } else if (channel.equals("cr_paytm")) {
            eventString = "cr_click_paytm";
        } else if (channel.equals("cr_payshare")) {
            eventString = "cr_click_payshare";
        } else {
            return;
        }
        AppsFlyerTracker.reportEvent(eventString, null);
    }

    private void setSilent(boolean isSilent) {
        this.silent = isSilent;
    }

    /**
     * Server check for subscription purchases. It sends the signature and raw purchase JSON with
     * the AppsFlyer id and the device id, which is passed twice.
     */
    private void verifyPurchase(Purchase purchases) {
        String afInstanceId = AppsFlyerTracker.getAppsFlyerUid();
        String sessionId = AppUtils.getDeviceId(MeetCherryApp.getAppContext());

        final Call<GenericResponse<Object>> call = RetrofitClient
                .createService(PayApi.class)
                .subscribeGoogle(
                        purchases.getSignature(),
                        purchases.getOriginalJson(),
                        afInstanceId,
                        sessionId,
                        sessionId);

        call.enqueue(new Callback<GenericResponse<Object>>() {

            @Override
            public void onFailure(
                    Call<GenericResponse<Object>> call,
                    Throwable t) {

                ThreadUtils.runOnMainThread(() -> {
                    dismissLoading();
                    showToast(R.string.meet_pay_failed);
                    notifyFailed(-1);
                });
            }

            @Override
            public void onResponse(
                    Call<GenericResponse<Object>> call,
                    Response<GenericResponse<Object>> response) {

                // Once the activity is gone the response is dropped, so the purchase is neither
                // acknowledged nor reported to the callback.
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                GenericResponse<Object> serverResponse = response.body();
                if (serverResponse == null) {
                    // A missing body is routed to onFailure, which posts the failure handling to
                    // the main thread.
                    onFailure(
                            call,
                            new Throwable("server response fail "));
                    return;
                }

                // 5003: the item is already owned
                if (serverResponse.getErrorCode() == 5003) {
                    onAlreadyOwned();
                    return;
                }
                if (!serverResponse.isSuccess()) {
                    onFailure(
                            call,
                            new ServerException(
                                    serverResponse.getErrorCode(),
                                    serverResponse.getErrorMessage()));
                    return;
                }
                // Only a success response reaches acknowledgement; server errors other than 5003
                // go through onFailure with a ServerException.
                acknowledgeOrConsume(purchases);
            }
        });
    }

    private void setPayMode(String payMode) {
        this.payMode = payMode;
    }

    /**
     * Starts the third-party channel. Channel types other than the three mapped ones leave payType
     * as it was, and PAY_PAYSSION keeps its raw type name. The channel callback only hides the
     * loading dialog or shows a failure toast; success is recognised later through event 4 in
     * onEvent.
     */
    private void startPayChannel(boolean isTry) {
        if (payChannel == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (payChannel.getChannelType().equals("PAY_CODA")) {
            payType = "cr_paycoda";
        } else if (payChannel.getChannelType().equals("PAY_MIDDLE_EAST")) {
            payType = "cr_payshare";
        } else if (payChannel.getChannelType().equals("PAY_PAYSSION")) {
            payType = payChannel.getChannelType();
        }
        // Must be set before pay so that a success event 4 arriving during or after the flow is
        // accepted by onEvent.
        paying = true;
        showLoadingDialog();

        String afInstanceId = AppsFlyerTracker.getAppsFlyerUid();
        String sessionId = AppUtils.getDeviceId(MeetCherryApp.getAppContext());

        payChannel.pay(
                activity,
                product.productId,
                product.currency,
                afInstanceId,
                sessionId,
                new PayChannelCallback() {
                    @Override
                    public void onPayFailed() {
                        dismissLoading();
                        showToast(R.string.meet_pay_failed);
                    }

                    @Override
                    public void onPayFinished() {
                        dismissLoading();
                    }
                });
    }

    /**
     * Returns quietly when the activity is finishing or the fragment is detached, so late network
     * and billing callbacks can call it without checks of their own.
     */
    private void dismissLoading() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * True only for a VIP subscription product with a known current subscription.
     */
    private boolean hasActiveSubscription() {
        return product != null && product.isVipSub() && subscription != null;
    }

    /**
     * Play-path success, reached after acknowledge or consume, or after an empty purchase list
     * with an active subscription. For example, in type_try it reports cr_try_paysuccess,
     * otherwise cr_paysuccess.
     */
    private void onPaySuccess() {
        onPaySucceeded();
        showToast(R.string.meet_pay_success);

        String eventName;
        String event;

        if ("type_try".equals(payMode)) {
            eventName = "cr_k_try_pay";
            event = "cr_try_paysuccess";
        } else {
            eventName = "cr_m_pay";
            event = "cr_paysuccess";
        }

        reportPayEvent(eventName, event);

        dismissAllowingStateLoss();

        // 4: pay success event
        EventBusHelper.postInteger(4);
        trackClick("gp_sc");
    }

    /**
     * Success bookkeeping shared by every success path. It marks success so showTryPayDialog will
     * not open, notifies the callback, refreshes VIP state, connects messaging when no token is
     * held, and counts a first payment once per key.
     */
    private void onPaySucceeded() {
        paySucceeded = true;
        if (!silent) {
            GuideFlagStore.resetKnubCount();
            GuideFlagStore.setKnubFavorite(false);
        }
        if (callback != null) {
            callback.onSuccess();
        }

        e.c.a.a.a.b().a("pay_success");
        e.c.a.a.a.b().a("pay_success_" + payType);

        VipManager.getInstance().refresh();

        if (!UserSession.hasRongCloudToken()) {
            MessageSender.connect();
        }

        // For user id 42 the key is k_first_pay_42. It reads true by default and is set false on
        // the first success, so pay_uv_success fires once for that key and never for old-version
        // users.
        String key = "k_first_pay_" + UserSession.getUserId();
        boolean isFirstPay = PrefStore.getBoolean(key, true) && !UserSession.isOldVersion();
        if (isFirstPay) {
            PrefStore.putBoolean(key, false);
            e.c.a.a.a.b().a("pay_uv_success");
        }
    }

    /**
     * Server code 5003 means the item is already owned. It is treated as a success without
     * acknowledging or consuming, and without the success toast or the analytics sent by
     * onPaySuccess.
     */
    private void onAlreadyOwned() {
        ThreadUtils.runOnMainThread(
                () -> {
                    dismissLoading();
                    showToast(R.string.meet_pay_item_already_owned);
                    onPaySucceeded();
                    dismissAllowingStateLoss();
                    EventBusHelper.postInteger(4);
                });
    }

    private void prepareTryPay() {
    }

    /**
     * Always reports the pay-button click and calls onPayClicked; the channel-specific events
     * follow only once clickEvent has been chosen.
     */
    private void reportPayClick() {
        AppsFlyerTracker.reportEvent("cr_click_paybtn", null);
        if (callback != null) {
            callback.onPayClicked();
        }
        if (clickEvent != null) {
            e.c.a.a.a.b().a("click_pay");
            e.c.a.a.a.b().a(clickEvent);
            AppsFlyerTracker.reportEvent("click_pay", null);
            AppsFlyerTracker.reportEvent(clickEvent, null);
        }
    }

    private void trackClick(String fromPage) {
    }

    /**
     * Builds the loading dialog once and reuses it. It is not cancelable, so it stays up until a
     * result path calls dismissLoading.
     */
    private void showLoadingDialog() {
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        if (loadingDialog == null) {
            CherryDialog.Builder builder = new CherryDialog.Builder(activity);
            builder.setLayoutRes(R.layout.meet_dialog_loading);
            builder.setWidth(300);
            builder.setHeight(300);
            builder.setCancelable(false);
            loadingDialog = builder.build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Opens a try-mode copy with the same product, page, attached id and callback. It runs from
     * onDestroy, before the callback and fragmentManager are cleared there.
     */
    private void showTryPayDialog() {
        if (!"type_normal".equals(payMode) || !paytmEnabled) {
            return;
        }
        if (!productsLoaded) {
            return;
        }
        if (paySucceeded) {
            return;
        }

        PayDialogFragment payDialog = createInstanceWithBaby(product, fromPage, babyId, callback);
        payDialog.setPayMode("type_try");
        // The manager stored by show is preferred; getParentFragmentManager is used only when show
        // was not called through this class.
        FragmentManager manager = fragmentManager;
        if (manager == null) {
            manager = getParentFragmentManager();
        }
        payDialog.show(manager, PayDialogFragment.class.getSimpleName());
    }

    /**
     * Starts the Play path. A VIP subscription product with a known subscription stops here with a
     * toast: the same product id means already subscribed, and a different id shows the
     * existing-subscription tip. Otherwise it queries SKU details, and the listener continues with
     * launchBillingFlow.
     */
    private void launchGooglePay() {
        if (product.isVipSub()
                && subscription != null) {

            if (TextUtils.equals(
                    product.productId,
                    subscription.productId)) {
                Toast.makeText(
                        MeetCherryApp.getAppContext(),
                        R.string.already_vip_subscriping,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        MeetCherryApp.getAppContext(),
                        R.string.tip_for_has_gp_subs,
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        payType = "cr_gppay";
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Cleared so onEvent ignores event 4 on this path, where success is handled by
        // onPaySuccess and not counted a second time.
        paying = false;
        showLoadingDialog();

        List<String> skuList = new ArrayList<>();
        skuList.add(product.productId);
        // subs and inapp are the Play Billing SKU types for subscriptions and one-time products.
        String skuType = product.isVipSub() ? "subs" : "inapp";
        BillingManager.getInstance().querySkuDetails(skuType, skuList,
                new PurchasesQueryListener(PayDialogFragment.this, product.productId, subscription));
    }

    /**
     * Server check for one-time products through verifyGooglePurchase. The response handling is
     * the same as in verifyPurchase: a missing body or an error fails, 5003 means already owned,
     * and success leads to consume.
     */
    public void submitPurchase(final Purchase purchases) {
        String afInstanceId = AppsFlyerTracker.getAppsFlyerUid();
        String sessionId = AppUtils.getDeviceId(MeetCherryApp.getAppContext());
        final Call<GenericResponse<Object>> call = RetrofitClient.createService(PayApi.class).verifyGooglePurchase(
                purchases.getSignature(),
                purchases.getOriginalJson(), afInstanceId, sessionId);
        call.enqueue(new Callback<GenericResponse<Object>>() {
            @Override
            public void onFailure(Call<GenericResponse<Object>> call, Throwable t) {
                ThreadUtils.runOnMainThread(() -> {
                    dismissLoading();
                    showToast(R.string.meet_pay_failed);
                    notifyFailed(-1);
                });
            }

            @Override
            public void onResponse(Call<GenericResponse<Object>> call,
                    Response<GenericResponse<Object>> response) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                GenericResponse<Object> resultData = response.body();
                if (resultData == null) {
                    onFailure(call, new Throwable("server response fail "));
                    return;
                }

                if (resultData.getErrorCode() == 5003) {
                    onAlreadyOwned();
                    return;
                }

                if (!resultData.isSuccess()) {
                    onFailure(call, new ServerException(resultData.getErrorCode(), resultData.getErrorMessage()));
                    return;
                }
                acknowledgeOrConsume(purchases);
            }
        });
    }

    /**
     * Called by PurchasesQueryListener with the matching SKU; results come back through
     * ProductDetailsListener. Nothing happens if the activity is gone.
     */
    public void launchBillingFlow(SkuDetails details, PurchaseInfo subscription) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        BillingManager.getInstance().launchBillingFlow(
                activity, details, subscription, new ProductDetailsListener(PayDialogFragment.this));
    }

    /**
     * A null or empty list is a success only when hasActiveSubscription holds; otherwise it is a
     * -1 failure. For a non-empty list, the first purchase matching the product is verified
     * (subscriptions) or submitted (one-time products), and the rest are ignored.
     */
    public void onPurchasesUpdated(
            List<Purchase> purchases) {

        if (purchases == null || purchases.isEmpty()) {
            if (hasActiveSubscription()) {
                dismissLoading();
                onPaySuccess();
            } else {
                ThreadUtils.runOnMainThread(() -> {
                    dismissLoading();
                    showToast(R.string.meet_pay_failed);
                    notifyFailed(-1);
                });
            }
            return;
        }

        for (Purchase item : purchases) {
            // Only the first SKU of each purchase is compared with the product id.
            if (TextUtils.equals(item.getSkus().get(0), product.productId)) {
                if (product.isVipSub()) {
                    verifyPurchase(item);
                } else {
                    submitPurchase(item);
                }
                return;
            }
        }
    }

    public void setProductsLoaded(boolean productsLoaded) {
        this.productsLoaded = productsLoaded;
    }

    /**
     * Failure handling is posted to the main thread because it touches dialogs and toasts; the
     * billing response code becomes the callback's failure code.
     */
    public void onPurchaseError(BillingResult billingResult) {
        ThreadUtils.runOnMainThread(
                () -> {
                    dismissLoading();
                    showToast(R.string.meet_pay_failed);
                    notifyFailed(billingResult.getResponseCode());
                });
    }

    /**
     * Any exception from the base dismissal is caught and dropped, so result callbacks can dismiss
     * without guarding.
     */
    @Override
    public void dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * The no-title feature has to be requested before the base DialogFragment sets the dialog's
     * content view in onActivityCreated, which is why super is called between those steps. The
     * window is then made transparent and sized to the full screen, dimmed by 0.7 unless
     * noDimBackground is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            window.requestFeature(Window.FEATURE_NO_TITLE);
            super.onActivityCreated(savedInstanceState);
            window.setBackgroundDrawable(new ColorDrawable(0));

            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            params.dimAmount = noDimBackground ? 0f : 0.7f;
            params.width = displayMetrics.widthPixels;
            params.height = displayMetrics.heightPixels;
            window.setAttributes(params);
        } else {
            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Reads the arguments written by createInstanceWithBaby and registers for events. For example,
     * version code 1067 with third-party pay disabled makes noDimBackground true, so Google Pay
     * starts at once; version code 1068, or third-party pay enabled, gives the normal chooser.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        setStyle(
                STYLE_NORMAL,
                R.style.BottomSheetDialog);

        product = (ProductInfo) arguments.getSerializable(ProductInfo.class.getSimpleName());
        if (!TextUtils.isEmpty(arguments.getString("from_page"))) {
            fromPage = arguments.getString("from_page");
        }
        babyId = arguments.getString("attach_babyid");
        // Paired with unregister in onDestroy; onEvent receives events only between the two.
        EventBus.getDefault().register(this);

        noDimBackground = 1068 > CallBlockManager.getInstance().versionCode
                && !PayConfigs.INSTANCE.isThirdPartyPayEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The empty layout holds none of the looked-up views, which is why onViewCreated returns
        // before any lookup in that case.
        return inflater.inflate(
                noDimBackground ? R.layout.empty_layout : R.layout.meet_pay_type_dialog,
                null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // showTryOnExit is only set in the normal layout when third-party pay is enabled. A dialog
        // destroyed only to be recreated (e.g. on rotation) was never closed by the user.
        if (showTryOnExit && !requireActivity().isChangingConfigurations()) {
            showTryPayDialog();
        }

        // Drops the listener held by BillingManager before the event bus registration ends.
        BillingManager.getInstance().clearListener();
        EventBus.getDefault().unregister(this);

        // Cleared only after showTryPayDialog has copied the callback and used the manager.
        callback = null;
        fragmentManager = null;
        // Undoes the setEnabled(true) calls made when a payment starts.
        VipManager.getInstance().setEnabled(false);
    }

    /**
     * For event 4, this runs the same bookkeeping and analytics as onPaySuccess but shows no toast
     * and does not post the event again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer eventType) {

        // 4: pay success, 8: close the dialog
        if (eventType == 4) {
            if (!paying) {
                return;
            }
            onPaySucceeded();

            String eventName;
            String event;

            if ("type_try".equals(payMode)) {
                eventName = "cr_k_try_pay";
                event = "cr_try_paysuccess";
            } else {
                eventName = "cr_m_pay";
                event = "cr_paysuccess";
            }

            reportPayEvent(eventName, event);
            dismissAllowingStateLoss();
        } else if (eventType == 8) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Builds one of three things (the hidden direct Google path, the try layout or the normal
     * chooser), then sets the channel icon.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        payChannel = PayConfigs.INSTANCE.getPayHandler();

        SimpleDraweeView iconView;

        // The empty layout has no views to wire, so Google Pay is launched right away.
        if (noDimBackground) {
            e.c.a.a.a.b().a("click_gpay");
            VipManager.getInstance().setEnabled(true);
            launchGooglePay();
            return;
        }

        View normalLayout = view.findViewById(R.id.normal_pay_layout);
        View tryLayout = view.findViewById(R.id.try_pay_layout);

        // Try mode shows one button that goes straight to the third-party channel, plus a close
        // button.
        if ("type_try".equals(payMode)) {

            tryLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);

            tryLayout.findViewById(
                    R.id.try_layout).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    VipManager.getInstance().setEnabled(true);
                                    prepareTryPay();
                                    startPayChannel(true);
                                }
                            });

            tryLayout.findViewById(
                    R.id.try_close).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dismissAllowingStateLoss();
                                }
                            });

            iconView = tryLayout.findViewById(
                    R.id.try_pay_ic);

        } else {

            iconView = normalLayout.findViewById(
                    R.id.pay_ic);
            TextView tvCoin = view.findViewById(
                    R.id.tv_coin_count);
            TextView tvPrice = view.findViewById(
                    R.id.tv_price);

            tvCoin.setText(String.valueOf(product.coin));
            tvPrice.setText(product.getOriginalPriceText());

            final TextView giveCountTitle = view.findViewById(R.id.tv_title_givecount);
            final TextView freeTitle = view.findViewById(R.id.tv_title_free);
            TextView tvGiveCount = view.findViewById(R.id.tv_give_count);
            TextView tvFree = view.findViewById(R.id.tv_free);

            CheckBox googlePayRadioBtn = view.findViewById(R.id.google_pay_radio_btn);
            CheckBox paytmRadioBtn = view.findViewById(R.id.paytm_radio_btn);

            // With third-party pay enabled, the paytm row is shown and preselected, and bonus text
            // appears when product.give is positive. For example, give 20 shows the plus-format
            // text with 20 in both the count and the title.
            showTryOnExit = PayConfigs.INSTANCE.isThirdPartyPayEnabled();
            if (showTryOnExit) {
                view.findViewById(R.id.paytm_ll).setVisibility(View.VISIBLE);
                paytmRadioBtn.setChecked(true);
                googlePayRadioBtn.setChecked(false);
                paytmEnabled = true;

                if (callback != null) {
                    callback.onPaytmAvailable();
                }

                int give = product.give;
                if (give > 0) {
                    tvGiveCount.setText(getString(R.string.meet_common_plus_format, String.valueOf(give)));
                    tvGiveCount.setVisibility(View.VISIBLE);
                    tvFree.setVisibility(View.VISIBLE);
                    giveCountTitle.setText(getString(R.string.meet_common_plus_format, String.valueOf(product.give)));
                    giveCountTitle.setVisibility(View.VISIBLE);
                    freeTitle.setVisibility(View.VISIBLE);
                }
            } else {
                view.findViewById(R.id.paytm_ll).setVisibility(View.GONE);
                googlePayRadioBtn.setChecked(true);
                paytmRadioBtn.setChecked(false);
                paytmEnabled = false;
            }

            if ("VIP_SUB".equals(product.type)) {
                view.findViewById(R.id.ic_coin).setVisibility(View.GONE);
                tvCoin.setVisibility(View.GONE);
                tvGiveCount.setVisibility(View.GONE);
                tvFree.setVisibility(View.GONE);
            }
            // At version code 1068 and above the Google row is hidden and unchecked, so only the
            // third-party row can be chosen.
            if (1068 <= CallBlockManager.getInstance().versionCode) {
                view.findViewById(R.id.google_ll).setVisibility(View.GONE);
                googlePayRadioBtn.setChecked(false);
            }

            // Reports the initial selection and sets clickEvent to match it before the user
            // changes anything.
            if (paytmEnabled) {
                if (callback != null) {
                    callback.onPaytmSelected();
                }
                clickEvent = "click_paytm";
            } else {
                if (callback != null) {
                    callback.onGooglePaySelected();
                    trackPayChannelClick("cr_gppay");
                }
                clickEvent = "click_gpay";
            }

            // The two boxes act as a radio pair: checking one unchecks the other, and only the
            // newly checked side reports and updates clickEvent.
            googlePayRadioBtn.setOnCheckedChangeListener((btn, check) -> {
                if (check) {
                    paytmRadioBtn.setChecked(false);
                    if (callback != null) {
                        callback.onGooglePaySelected();
                    }
                    trackPayChannelClick("cr_gppay");
                    clickEvent = "click_gpay";
                }
            });

            paytmRadioBtn.setOnCheckedChangeListener((btn, check) -> {
                if (check) {
                    googlePayRadioBtn.setChecked(false);
                    if (callback != null) {
                        callback.onPaytmSelected();
                    }
                    clickEvent = "click_paytm";
                }
            });

            view.findViewById(R.id.google_ll).setOnClickListener((v) -> googlePayRadioBtn.setChecked(true));

            view.findViewById(R.id.paytm_ll).setOnClickListener((v) -> paytmRadioBtn.setChecked(true));

            // Starts whichever channel is checked, then always enables VIP and reports the click,
            // even when neither box is checked.
            view.findViewById(R.id.send_btn).setOnClickListener((v) -> {
                if (googlePayRadioBtn.isChecked()) {
                    launchGooglePay();
                    trackClick("gp");
                } else if (paytmRadioBtn.isChecked()) {
                    startPayChannel(false);
                }
                VipManager.getInstance().setEnabled(true);
                reportPayClick();
            });
        }

        // INR products use the meet_pay_type_paytm drawable at 70dp wide, and other currencies use
        // the channel's icon at 100dp. The remote icon URL then loads over that placeholder.
        if (payChannel != null) {
            if ("INR".equals(product.currency)) {
                iconView.getHierarchy().setPlaceholderImage(R.drawable.meet_pay_type_paytm);
                iconView.getLayoutParams().width = DisplayUtils.dpToPx(70);
            } else {
                iconView.getHierarchy().setPlaceholderImage(payChannel.getIconRes());
                iconView.getLayoutParams().width = DisplayUtils.dpToPx(100);
            }
            iconView.setImageURI(PayConfigs.INSTANCE.getPayIconUrl());
        }
    }

    /**
     * Keeps the manager for showTryPayDialog before showing. Exceptions from the base show are
     * swallowed, so the dialog may not appear and the caller gets no error.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            fragmentManager = manager;
            super.show(manager, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Default no-op handlers; subclasses still have to implement onSuccess.
     */
    public static abstract class PayCallbackAdapter
            implements
            PayCallback {

        @Override
        public void onPaytmSelected() {
        }

        @Override
        public void onGooglePaySelected() {
        }

        @Override
        public void onPaytmAvailable() {
            // Calls HolderActions.onDetach with this adapter; the other handlers here do nothing.
            HolderActions.onDetach(this);
        }

        @Override
        public void onFailed(int responseCode) {

        }

    }

    /**
     * Receives the SKU query started by launchGooglePay. A non-zero code or an empty list becomes
     * onPurchaseError; otherwise the SKU equal to productId launches the billing flow with the
     * subscription passed along. If no SKU matches, nothing further happens.
     */
    public static class PurchasesQueryListener implements SkuDetailsResponseListener {
        private WeakReference<PayDialogFragment> dialogRef;
        private String productId;
        private PurchaseInfo subscription;

        public PurchasesQueryListener(
                PayDialogFragment fragment,
                String productId,
                PurchaseInfo subscription) {

            this.dialogRef = new WeakReference<>(fragment);
            this.productId = productId;
            this.subscription = subscription;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
            // Held weakly; results are dropped once the dialog is collected or detached.
            if (dialogRef.get() == null || !dialogRef.get().isAdded()) {
                return;
            }
            if (responseCode.getResponseCode() != 0
                    || skuDetailsList == null || skuDetailsList.isEmpty()) {
                dialogRef.get().onPurchaseError(responseCode);
                return;
            }
            for (SkuDetails item : skuDetailsList) {
                if (TextUtils.equals(item.getSku(), productId)) {
                    dialogRef.get().launchBillingFlow(item, subscription);
                    return;
                }
            }

        }
    }

    /**
     * Forwards billing-flow results to the dialog, sending errors to onPurchaseError and purchase
     * lists to onPurchasesUpdated, and ignores both once the dialog is gone.
     */
    public static class ProductDetailsListener implements BillingManager.PurchaseListener {
        private WeakReference<PayDialogFragment> dialogRef;

        public ProductDetailsListener(PayDialogFragment dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onError(BillingResult responseCode) {
            if (dialogRef.get() == null || !dialogRef.get().isAdded()) {
                return;
            }
            dialogRef.get().onPurchaseError(responseCode);
        }

        @Override
        public void onPurchases(List<Purchase> purchases) {
            if (dialogRef.get() == null || !dialogRef.get().isAdded()) {
                return;
            }
            dialogRef.get().onPurchasesUpdated(purchases);
        }
    }

    /**
     * Only onSuccess and onFailed must be implemented; every other hook defaults to doing nothing.
     */
    public interface PayCallback {

        default void onPaytmSelected() {
        }

        default void onGooglePaySelected() {
        }

        default void onPaytmAvailable() {
        }

        /**
         * Receives -1 for network, server or empty-list failures, or a Play Billing response code
         * from onPurchaseError.
         */
        void onFailed(int responseCode);

        /**
         * Called from onPaySucceeded on every success path, including already-owned items and
         * third-party event 4.
         */
        void onSuccess();

        default void onPayClicked() {
        }

        default void onPayStart() {
        }

        default void onPayCancel() {
        }

        default void onPayPending() {
        }

        default void onPayDismiss() {
        }

        default void onStart() {
        }

        default void onDetach() {
        }

        default void onCancel() {
        }

        default void onRecycle() {
        }
    }

    /**
     * Keeps the purchase so the result can also be judged by purchase.isAcknowledged().
     */
    public static class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
        /**
         * Weak so that a pending acknowledge does not keep a closed dialog alive; results that
         * arrive after detach are dropped.
         */
        private WeakReference<PayDialogFragment> dialogRef;

        private Purchase purchase;

        public AcknowledgeListener(PayDialogFragment dialog, Purchase purchase) {
            this.dialogRef = new WeakReference<>(dialog);
            this.purchase = purchase;
        }

        private PayDialogFragment getPayDialog() {
            if (this.dialogRef != null) {
                return dialogRef.get();
            }
            return null;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult responseCode) {
            PayDialogFragment payDialog = getPayDialog();
            if (payDialog == null || !payDialog.isAdded()) {
                return;
            }
            // A non-zero acknowledge code still counts as success when purchase.isAcknowledged()
            // is true.
            if (responseCode.getResponseCode() != 0 && !purchase.isAcknowledged()) {
                payDialog.onPurchaseError(responseCode);
            } else {
                payDialog.onPaySuccess();
            }
        }
    }

    /**
     * Consume result: code 0 counts as success, and any other code is reported as a failure with
     * that code. Results are dropped once the dialog is gone or detached.
     */
    public static class ConsumeListener implements ConsumeResponseListener {
        private WeakReference<PayDialogFragment> dialogRef;

        public ConsumeListener(PayDialogFragment dialog, Purchase purchase) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        private PayDialogFragment getPayDialog() {
            if (this.dialogRef != null) {
                return dialogRef.get();
            }
            return null;
        }

        @Override
        public void onConsumeResponse(BillingResult responseCode, String outToken) {
            PayDialogFragment payDialog = getPayDialog();
            if (payDialog == null || !payDialog.isAdded()) {
                return;
            }
            if (responseCode.getResponseCode() == 0) {
                payDialog.onPaySuccess();
            } else {
                payDialog.onPurchaseError(responseCode);
            }
        }
    }
}
