package com.drarivel.chat.network;

import android.app.Activity;

import com.android.billingclient.api.a;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j_2;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.analytics.AppsFlyerTracker;
import com.drarivel.chat.network.api.PayApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.PurchaseInfo;
import com.drarivel.chat.payment.PayConfigs;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import k.b_2;
import k.d_2;

/**
 * Singleton owning one billing client. It is registered on that client as its listener
 * (builder.a(this) in getBillingClient).
 */
public class BillingManager implements com.android.billingclient.api.k_2 {

    private volatile static BillingManager instance;
    private c_2 billingClient;
    private int responseCode;

    private PurchaseListener purchaseListener;

    /**
     * Set true only after a setup result with code 0. It is reset on disconnect or failed setup,
     * so runWhenReady reconnects.
     */
    private boolean connected;

    private final List<j_2> pendingPurchases = new ArrayList<>();
    /**
     * onContinue and onRetry both move on to the next queued purchase. onSkip ends the chain for
     * the current list.
     */
    interface VerifyCallback {
        void onContinue();

        void onSkip();

        void onRetry();
    }

    /**
     * Only code 0 is forwarded. A new result with code 0 is built so a(...) hands the list to
     * purchaseListener.onPurchases. Nothing happens after release() has dropped the client.
     */
    private void handlePurchaseResult(j_2.a purchasesResult) {
        if (billingClient == null) {
            return;
        }
        if (purchasesResult.c() == 0) {
            pendingPurchases.clear();
            List<j_2> purchases = purchasesResult.b();
            g_2.a billingResult = g_2.b();
            billingResult.a(0);
            a(billingResult.a(), purchases);
        }
    }

    /**
     * Consumable purchases are consumed; others are acknowledged. Both go through runWhenReady, so
     * a disconnected client reconnects first.
     */
    private void processPurchase(j_2 purchase, boolean isConsumable) {
        if (isConsumable) {
            h_2.a consumeParams = h_2.c();
            consumeParams.a(purchase.b());
            consumePurchase(consumeParams.a(), (billingResult, purchaseToken) -> billingResult.a());
        } else {
            //非 消耗品
            a.a_2 ackParams = a.c();
            ackParams.a(purchase.b());
            acknowledgePurchase(ackParams.a(), billingResult -> {
                if (billingResult.a() != 0) {
                    purchase.e();
                }
            });
        }
    }

    public interface SetupCallback {
    }

    private void handleSetup(SetupCallback callback) {
    }
    /**
     * When not connected, onReady runs only after setup succeeds. onFailed may be null, in which
     * case a failed setup does nothing.
     */
    private void runWhenReady(Runnable onReady, Runnable onFailed) {
        if (connected) {
            onReady.run();
        } else {
            connectThenRun(onReady, onFailed);
        }
    }

    /**
     * Takes entries from the head of the caller's list, mutating it in place. The next one starts
     * only from the verify callback, so server checks run one at a time.
     */
    private void processPendingPurchases(final List<j_2> purchaseList, final boolean isSubs) {
        j_2 purchase = null;
        // Null entries are skipped; an all-null or empty list ends the chain.
        while (purchase == null && !purchaseList.isEmpty()) {
            purchase = purchaseList.get(0);
            purchaseList.remove(0);
        }
        if (purchase == null) {
            return;
        }
        final j_2 finalPurchase = purchase;
        VerifyCallback callback = new VerifyCallback() {
            @Override
            public void onContinue() {
                processPendingPurchases(purchaseList, isSubs);
            }

            @Override
            public void onSkip() {
            }

            @Override
            public void onRetry() {
                processPendingPurchases(purchaseList, isSubs);
            }
        };

        if (isSubs) {
            verifySubscriptionPurchase(finalPurchase, callback);
        } else {
            verifyInAppPurchase(finalPurchase, callback);
        }
    }

    private void verifySubscriptionPurchase(final j_2 purchase, final VerifyCallback callback) {
        final String orderId = purchase.c();
        final String purchaseToken = purchase.a();
        final String afid = AppsFlyerTracker.getAppsFlyerUid();
        final String androidId = AppUtils.getDeviceId(MeetCherryApp.getInstance());

        RetrofitClient.createService(PayApi.class).subscribeGoogle(orderId, purchaseToken, afid, androidId, androidId)
                .a(new d_2<GenericResponse<Object>>() {
                    @Override
                    public void a(b_2<GenericResponse<Object>> call, Throwable t) {
                        callback.onSkip();
                    }

                    @Override
                    public void a(b_2<GenericResponse<Object>> call, k.r<GenericResponse<Object>> response) {
                        GenericResponse mtReponse = response.a();
                        if (mtReponse == null) {
                            // A missing body is treated like a network failure, which calls onSkip
                            // and stops the remaining purchases.
                            a(call, new Throwable("verifysubs server response fail response null"));
                        } else {
                            // Error code 5003 is handled the same as success: the purchase is
                            // acknowledged and the chain moves on.
                            if (mtReponse.getErrorCode() == 5003 || mtReponse.isSuccess()) {
                                processPurchase(purchase, false);
                                callback.onRetry();
                            } else {
                                callback.onContinue();
                            }
                        }
                    }
                });
    }
    private void connectThenRun(final Runnable onReady, final Runnable onFailed) {
        c_2 client = getBillingClient();

        client.a(new e_2() {
            @Override
            public void a() {
                // On disconnect the cached currency is cleared and the flag reset, so the next
                // runWhenReady call reconnects.
                clearCurrency();
                connected = false;
            }

            @Override
            public void a(g_2 billingResult) {
                if (billingResult.a() == 0) {
                    connected = true;
                    if (onReady != null) {
                        // onReady runs before handleSetup and before responseCode is stored.
                        onReady.run();
                    }

                    handleSetup(null);

                } else {
                    // The currency is cleared only if a connection had been up before this
                    // failure.
                    if (connected) {
                        clearCurrency();
                    }
                    connected = false;
                    if (onFailed != null) {
                        onFailed.run();
                    }
                }
                responseCode = billingResult.a();
                AppUtils.getDeviceId(MeetCherryApp.getInstance());
            }
        });
    }

    /**
     * Built lazily and built again if release() nulled it.
     */
    private c_2 getBillingClient() {
        if (billingClient == null) {
            c_2.a builder = c_2.a(MeetCherryApp.getInstance());
            builder.a(this);
            builder.b();

            billingClient = builder.a();
        }
        return billingClient;
    }
    private BillingManager() {
    }

    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class){
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * A new listener replaces any earlier one. The activity is held weakly because launching may
     * wait for a connection. If it is gone or finishing, nothing is launched and no listener
     * callback fires.
     */
    public void launchBillingFlow(final Activity activity, final com.android.billingclient.api.l skuDetails,
                                  final PurchaseInfo purchaseInfo,
                                  final PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        final WeakReference activityRef = new WeakReference<Activity>(activity);

        final com.android.billingclient.api.l finalSkuDetails = skuDetails;
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (activityRef.get() == null || ((Activity)activityRef.get()).isFinishing()) {
                    return;
                }

                f_2.a flowParams = f_2.l();
                flowParams.a(finalSkuDetails);
                flowParams.a(UserSession.getUserId());

                if (purchaseInfo != null) {
                    flowParams.a(purchaseInfo.productId, purchaseInfo.purchaseToken);
                    flowParams.a(4);
                }

                f_2 build = flowParams.a();

                c_2 client = getBillingClient();
                client.a((Activity)activityRef.get(), build);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A failed connection is reported as a built result with code -1.
                if (BillingManager.this.purchaseListener != null) {
                    PurchaseListener listener = BillingManager.this.purchaseListener;
                    g_2.a builder = g_2.b();
                    builder.a(-1);
                    listener.onError(builder.a());
                }
            }
        });
    }

    public interface PurchaseListener {

        void onPurchases(List<j_2> purchases);

        void onError(g_2 billingResult);
    }

    public void acknowledgePurchase(
            final a params,
            final com.android.billingclient.api.b_2 listener) {

        runWhenReady(() -> {
            c_2 client = getBillingClient();
            client.a(params, listener);
        }, () -> {
            if (listener != null) {
                g_2.a builder = g_2.b();
                builder.a(-1);
                listener.a(builder.a());
            }
        });
    }

    @Override
    public void a(g_2 billingResult, List<j_2> purchaseList) {
            // Code 7 does not reach onError. It triggers refreshPurchases, which delivers the
            // queried list back here with code 0.
            if (billingResult.a() == 0) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchases(purchaseList);
                }
            } else if (billingResult.a() == 7) {
                refreshPurchases();
            } else {
                if (purchaseListener != null) {
                    purchaseListener.onError(billingResult);
                }
            }
    }

    /**
     * If the connection fails, the listener gets code -1 and an empty token.
     */
    public void consumePurchase(final h_2 params, final i_2 listener) {
        final i_2 finalListener = listener;

        runWhenReady(() -> {
            c_2 client = getBillingClient();
            client.a(params, finalListener);
        }, () -> {
            if (listener != null) {
                g_2.a builder = g_2.b();
                builder.a(-1);
                listener.a(builder.a(), "");
            }
        });
    }

    /**
     * Same flow as verifySubscriptionPurchase, but the verified purchase is consumed instead of
     * acknowledged.
     */
    public void verifyInAppPurchase(final j_2 purchase, final VerifyCallback callback) {
        final String orderId = purchase.c();
        final String purchaseToken = purchase.a();
        final String afid = AppsFlyerTracker.getAppsFlyerUid();
        final String androidId = AppUtils.getDeviceId(MeetCherryApp.getInstance());

        RetrofitClient.createService(PayApi.class).verifyGooglePurchase(orderId, purchaseToken, afid, androidId)
                .a(new d_2<GenericResponse<Object>>() {
                    @Override
                    public void a(b_2<GenericResponse<Object>> call, Throwable t) {
                        callback.onSkip();
                    }

                    @Override
                    public void a(b_2<GenericResponse<Object>> call, k.r<GenericResponse<Object>> response) {
                        GenericResponse mtReponse = response.a();
                        if (mtReponse == null) {
                            a(call, new Throwable("verifyGpInapp server response fail mtReponse null "));
                        } else {
                            if (mtReponse.getErrorCode() == 5003 || mtReponse.isSuccess()) {
                                processPurchase(purchase, true);
                                callback.onRetry();
                            } else {
                                callback.onContinue();
                            }
                        }
                    }
                });
    }

    /**
     * If the connection fails, the listener gets code -1 and an empty list.
     */
    public void querySkuDetails(final String skuType, final List<String> skuList,
                                final com.android.billingclient.api.n listener) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                com.android.billingclient.api.m.a builder = com.android.billingclient.api.m.d();
                builder.a(skuList);
                builder.a(skuType);

                c_2 client = getBillingClient();
                client.a(builder.a(), listener);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    g_2.a builder = g_2.b();
                    builder.a(-1);
                    listener.a(builder.a(), new ArrayList<>());
                }
            }
        });
    }

    /**
     * Can create a client that is not yet connected. No connection is made here.
     */
    public boolean isSubscriptionSupported() {
        c_2 client = getBillingClient();
        g_2 billingResult = client.a("subscriptions");
        int responseCode = billingResult.a();

        return responseCode == 0;
    }

    public void clearListener() {
        purchaseListener = null;
    }

    /**
     * The client is dropped only when billingClient.b() returns true; otherwise the same instance
     * stays and is reused.
     */
    public void release() {
        clearListener();
        if (billingClient != null && billingClient.b()) {
            billingClient.a();
            billingClient = null;
        }
    }
    // 连接google play 服务
    public void connect() {
        connectThenRun(null, null);
    }

    /**
     * The in-app and subscription chains start one after the other without waiting. Their server
     * checks can therefore overlap.
     */
    public void restorePurchases() {
        runWhenReady(() -> {
            j_2.a purResult = getBillingClient().b("inapp");
            if (purResult.c() == 0) {
                List<j_2> purchases = purResult.b();
                if (purchases != null) {
                    processPendingPurchases(purchases, false);
                }
            }
            boolean isSubscriptionSupported = isSubscriptionSupported();
            if (isSubscriptionSupported) {
                j_2.a subResult= getBillingClient().b("subs");
                if (subResult.c() == 0) {
                    List<j_2> subList = subResult.b();
                    if (subList != null) {
                        processPendingPurchases(subList, true);
                    }
                }
            }
        }, null);
    }

    //刷新本地的订单是否完成
    public void refreshPurchases() {
        // Subscription purchases are appended into the in-app result's own list. This happens only
        // when their query returned 0 and both lists exist. Handling then depends only on the
        // in-app query's code.
        runWhenReady(() -> {
            j_2.a inappResult = getBillingClient().b("inapp");
            j_2.a subsResult = null;
            int subResponseCode = -1;

            boolean isSubscriptionSupported = isSubscriptionSupported();
            if (isSubscriptionSupported) {
                subsResult = getBillingClient().b("subs");
                List<j_2> subList = subsResult.b();
                subResponseCode = subsResult.c();
                if (subResponseCode == 0 && subList != null && inappResult.b() != null) {
                    inappResult.b().addAll(subList);
                }
            } else {
                subResponseCode = inappResult.c();
            }
            //成功购买的结果
            handlePurchaseResult(inappResult);
        }, null);
    }
    /**
     * The stored currency is reset to an empty string, along with the cached pay configs.
     */
    public void clearCurrency() {
        PrefStore.putString2("k_gp_currency", "");
        PayConfigs.INSTANCE.clear();
    }

}
