/*
 * Wraps one Play Billing client behind a lazily built singleton. Every operation goes through
 * runWhenReady, which runs it at once when connected, or first starts a connection and then runs
 * either it or a failure callback from the setup result. Purchases from the client and from
 * refreshPurchases reach onPurchasesUpdated, which hands them to the PurchaseListener set by
 * launchBillingFlow. restorePurchases sends each owned in-app and subscription purchase to the app
 * server one after another, and purchases the server accepts are consumed or acknowledged. The
 * connected flag, the client and the listener are plain fields shared by all these callbacks.
 */
package com.drarivel.chat.network;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Singleton owning one billing client. It is registered on that client as its listener
 * (builder.setListener(this) in getBillingClient).
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Volatile for the double-checked locking in getInstance, so another thread never reads a
     * half-built manager.
     */
    private volatile static BillingManager instance;
    /**
     * Built lazily by getBillingClient and set back to null by release when it was ready; the next
     * call then builds a fresh client.
     */
    private BillingClient billingClient;
    private int responseCode;

    /**
     * Replaced on each launchBillingFlow and set to null by clearListener or release; results
     * arriving while it is null are dropped.
     */
    private PurchaseListener purchaseListener;

    /**
     * True only between a setup result of code 0 and the next disconnect or failed setup;
     * runWhenReady reads it to decide whether to connect first.
     */
    private boolean connected;

    private final List<Purchase> pendingPurchases = new ArrayList<>();
    /**
     * Outcome of one server verification, read by processPendingPurchases: onContinue and onRetry
     * both move on to verify the next purchase, while onSkip ends the chain.
     */
    interface VerifyCallback {
        void onContinue();

        void onSkip();

        void onRetry();
    }

    /**
     * Only code 0 is forwarded. A new result with code 0 is built so onPurchasesUpdated(...) hands the list to
     * purchaseListener.onPurchases. Nothing happens after release() has dropped the client.
     */
    private void handlePurchaseResult(Purchase.PurchasesResult purchasesResult) {
        if (billingClient == null) {
            return;
        }
        if (purchasesResult.getResponseCode() == 0) {
            pendingPurchases.clear();
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            BillingResult.Builder billingResult = BillingResult.newBuilder();
            billingResult.setResponseCode(0);
            onPurchasesUpdated(billingResult.build(), purchases);
        }
    }

    /**
     * Called by the verify methods once the server accepts a purchase: in-app purchases are
     * consumed so they can be bought again, subscriptions are acknowledged.
     */
    private void processPurchase(Purchase purchase, boolean isConsumable) {
        if (isConsumable) {
            ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
            consumeParams.setPurchaseToken(purchase.getPurchaseToken());
            consumePurchase(consumeParams.build(), (billingResult, purchaseToken) -> billingResult.getResponseCode());
        } else {
            //非 消耗品
            AcknowledgePurchaseParams.Builder ackParams = AcknowledgePurchaseParams.newBuilder();
            ackParams.setPurchaseToken(purchase.getPurchaseToken());
            acknowledgePurchase(ackParams.build(), billingResult -> {
                if (billingResult.getResponseCode() != 0) {
                    purchase.isAcknowledged();
                }
            });
        }
    }

    public interface SetupCallback {
    }

    private void handleSetup(SetupCallback callback) {
    }
    /**
     * onFailed may be null; connectThenRun checks both runnables before running them, and runs
     * only one of them per setup result.
     */
    private void runWhenReady(Runnable onReady, Runnable onFailed) {
        if (connected) {
            onReady.run();
        } else {
            connectThenRun(onReady, onFailed);
        }
    }

    /**
     * Verifies purchases one at a time, removing each from the caller's list. Example with
     * purchases A, B and C that the server accepts: A is removed and verified, onRetry verifies B,
     * then C, then the list is empty and the recursion stops. A network failure on any purchase
     * calls onSkip, so the rest stay unverified until the next restore.
     */
    private void processPendingPurchases(final List<Purchase> purchaseList, final boolean isSubs) {
        Purchase purchase = null;
        // Null entries are skipped; purchase is still null after the loop only when the list ran
        // out.
        while (purchase == null && !purchaseList.isEmpty()) {
            purchase = purchaseList.get(0);
            purchaseList.remove(0);
        }
        if (purchase == null) {
            return;
        }
        final Purchase finalPurchase = purchase;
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

        // isSubs picks the endpoint and, through it, whether an accepted purchase is acknowledged
        // or consumed.
        if (isSubs) {
            verifySubscriptionPurchase(finalPurchase, callback);
        } else {
            verifyInAppPurchase(finalPurchase, callback);
        }
    }

    /**
     * Posts the purchase's signature and original JSON, the AppsFlyer id and the device id (passed
     * twice) to the subscription endpoint.
     */
    private void verifySubscriptionPurchase(final Purchase purchase, final VerifyCallback callback) {
        final String orderId = purchase.getSignature();
        final String purchaseToken = purchase.getOriginalJson();
        final String afid = AppsFlyerTracker.getAppsFlyerUid();
        final String androidId = AppUtils.getDeviceId(MeetCherryApp.getInstance());

        RetrofitClient.createService(PayApi.class).subscribeGoogle(orderId, purchaseToken, afid, androidId, androidId)
                .enqueue(new Callback<GenericResponse<Object>>() {
                    @Override
                    public void onFailure(Call<GenericResponse<Object>> call, Throwable t) {
                        callback.onSkip();
                    }

                    @Override
                    public void onResponse(Call<GenericResponse<Object>> call, Response<GenericResponse<Object>> response) {
                        GenericResponse mtReponse = response.body();
                        // A null body goes through onFailure, so it stops the chain just like a
                        // network error.
                        if (mtReponse == null) {
                            onFailure(call, new Throwable("verifysubs server response fail response null"));
                        } else {
                            // Error code 5003 is handled exactly like success: the subscription is
                            // acknowledged and the next purchase verified. Any other server
                            // rejection still moves on through onContinue.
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
    /**
     * The listener stays registered after setup: a later disconnect clears the stored currency and
     * the connected flag, so the next runWhenReady connects again.
     */
    private void connectThenRun(final Runnable onReady, final Runnable onFailed) {
        BillingClient client = getBillingClient();

        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                clearCurrency();
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    connected = true;
                    // The waiting action runs before responseCode is updated below.
                    if (onReady != null) {
                        onReady.run();
                    }

                    handleSetup(null);

                } else {
                    // Currency is cleared only when a connection that was working now fails; a
                    // first failed setup leaves it alone.
                    if (connected) {
                        clearCurrency();
                    }
                    connected = false;
                    if (onFailed != null) {
                        onFailed.run();
                    }
                }
                responseCode = billingResult.getResponseCode();
                AppUtils.getDeviceId(MeetCherryApp.getInstance());
            }
        });
    }

    /**
     * Registers this manager as the purchase listener; Play Billing requires
     * enablePendingPurchases before build().
     */
    private BillingClient getBillingClient() {
        if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(MeetCherryApp.getInstance());
            builder.setListener(this);
            builder.enablePendingPurchases();

            billingClient = builder.build();
        }
        return billingClient;
    }
    private BillingManager() {
    }

    /**
     * The private constructor does no work, so the billing client is only created on the first
     * billing call, not here.
     */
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
     * Stores the listener before connecting, so it receives both the purchase results through
     * onPurchasesUpdated and a code -1 error if the connection fails. When purchaseInfo is given,
     * the flow replaces the subscription whose token it carries, with proration mode 4.
     */
    public void launchBillingFlow(final Activity activity, final SkuDetails skuDetails,
                                  final PurchaseInfo purchaseInfo,
                                  final PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
        // Held weakly so a pending connection does not keep the activity alive; the flow is
        // skipped if the activity is gone or finishing once the client is ready.
        final WeakReference activityRef = new WeakReference<Activity>(activity);

        final SkuDetails finalSkuDetails = skuDetails;
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (activityRef.get() == null || ((Activity)activityRef.get()).isFinishing()) {
                    return;
                }

                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                flowParams.setSkuDetails(finalSkuDetails);
                flowParams.setObfuscatedAccountId(UserSession.getUserId());

                if (purchaseInfo != null) {
                    flowParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(purchaseInfo.purchaseToken).setReplaceSkusProrationMode(4).build());
                }

                BillingFlowParams build = flowParams.build();

                BillingClient client = getBillingClient();
                client.launchBillingFlow((Activity)activityRef.get(), build);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (BillingManager.this.purchaseListener != null) {
                    PurchaseListener listener = BillingManager.this.purchaseListener;
                    BillingResult.Builder builder = BillingResult.newBuilder();
                    builder.setResponseCode(-1);
                    listener.onError(builder.build());
                }
            }
        });
    }

    public interface PurchaseListener {

        void onPurchases(List<Purchase> purchases);

        void onError(BillingResult billingResult);
    }

    /**
     * On connection failure the listener gets a built result with code -1, so the caller still
     * receives a response.
     */
    public void acknowledgePurchase(
            final AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {

        runWhenReady(() -> {
            BillingClient client = getBillingClient();
            client.acknowledgePurchase(params, listener);
        }, () -> {
            if (listener != null) {
                BillingResult.Builder builder = BillingResult.newBuilder();
                builder.setResponseCode(-1);
                listener.onAcknowledgePurchaseResponse(builder.build());
            }
        });
    }

    /**
     * Code 0 passes the list on; code 7 calls refreshPurchases, whose owned purchases come back
     * here as a code-0 update when the in-app query succeeds; any other code goes to the
     * listener's onError.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
            if (billingResult.getResponseCode() == 0) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchases(purchaseList);
                }
            } else if (billingResult.getResponseCode() == 7) {
                refreshPurchases();
            } else {
                if (purchaseListener != null) {
                    purchaseListener.onError(billingResult);
                }
            }
    }

    /**
     * On connection failure the listener gets code -1 and an empty token string.
     */
    public void consumePurchase(final ConsumeParams params, final ConsumeResponseListener listener) {
        final ConsumeResponseListener finalListener = listener;

        runWhenReady(() -> {
            BillingClient client = getBillingClient();
            client.consumeAsync(params, finalListener);
        }, () -> {
            if (listener != null) {
                BillingResult.Builder builder = BillingResult.newBuilder();
                builder.setResponseCode(-1);
                listener.onConsumeResponse(builder.build(), "");
            }
        });
    }

    /**
     * Same flow as the subscription check but against the in-app endpoint, with the device id sent
     * once; accepted purchases are consumed rather than acknowledged.
     */
    public void verifyInAppPurchase(final Purchase purchase, final VerifyCallback callback) {
        final String orderId = purchase.getSignature();
        final String purchaseToken = purchase.getOriginalJson();
        final String afid = AppsFlyerTracker.getAppsFlyerUid();
        final String androidId = AppUtils.getDeviceId(MeetCherryApp.getInstance());

        RetrofitClient.createService(PayApi.class).verifyGooglePurchase(orderId, purchaseToken, afid, androidId)
                .enqueue(new Callback<GenericResponse<Object>>() {
                    @Override
                    public void onFailure(Call<GenericResponse<Object>> call, Throwable t) {
                        callback.onSkip();
                    }

                    @Override
                    public void onResponse(Call<GenericResponse<Object>> call, Response<GenericResponse<Object>> response) {
                        GenericResponse mtReponse = response.body();
                        if (mtReponse == null) {
                            onFailure(call, new Throwable("verifyGpInapp server response fail mtReponse null "));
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
     * On connection failure the listener gets code -1 and an empty list rather than null.
     */
    public void querySkuDetails(final String skuType, final List<String> skuList,
                                final SkuDetailsResponseListener listener) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(skuType);

                BillingClient client = getBillingClient();
                client.querySkuDetailsAsync(builder.build(), listener);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    BillingResult.Builder builder = BillingResult.newBuilder();
                    builder.setResponseCode(-1);
                    listener.onSkuDetailsResponse(builder.build(), new ArrayList<>());
                }
            }
        });
    }

    /**
     * Synchronous check on the current client; any response code other than 0 counts as
     * unsupported.
     */
    public boolean isSubscriptionSupported() {
        BillingClient client = getBillingClient();
        BillingResult billingResult = client.isFeatureSupported("subscriptions");
        int responseCode = billingResult.getResponseCode();

        return responseCode == 0;
    }

    public void clearListener() {
        purchaseListener = null;
    }

    /**
     * The client is dropped only when billingClient.isReady() returns true; otherwise the same instance
     * stays and is reused.
     */
    public void release() {
        // The listener is cleared first, so results still in flight are dropped even when the
        // client is kept.
        clearListener();
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
    // 连接google play 服务
    public void connect() {
        // Connects with no follow-up action; the result only updates connected, responseCode and,
        // when a connection is lost, the currency.
        connectThenRun(null, null);
    }

    public void restorePurchases() {
        // In-app and subscription chains are started one after the other but verify side by side,
        // since each server check is asynchronous. If the connection fails nothing happens.
        runWhenReady(() -> {
            Purchase.PurchasesResult purResult = getBillingClient().queryPurchases("inapp");
            if (purResult.getResponseCode() == 0) {
                List<Purchase> purchases = purResult.getPurchasesList();
                if (purchases != null) {
                    processPendingPurchases(purchases, false);
                }
            }
            boolean isSubscriptionSupported = isSubscriptionSupported();
            if (isSubscriptionSupported) {
                Purchase.PurchasesResult subResult= getBillingClient().queryPurchases("subs");
                if (subResult.getResponseCode() == 0) {
                    List<Purchase> subList = subResult.getPurchasesList();
                    if (subList != null) {
                        processPendingPurchases(subList, true);
                    }
                }
            }
        }, null);
    }

    //刷新本地的订单是否完成
    public void refreshPurchases() {
        // Collects owned purchases so a single code-0 update carries them to the listener.
        runWhenReady(() -> {
            Purchase.PurchasesResult inappResult = getBillingClient().queryPurchases("inapp");
            Purchase.PurchasesResult subsResult = null;
            int subResponseCode = -1;

            boolean isSubscriptionSupported = isSubscriptionSupported();
            if (isSubscriptionSupported) {
                subsResult = getBillingClient().queryPurchases("subs");
                List<Purchase> subList = subsResult.getPurchasesList();
                subResponseCode = subsResult.getResponseCode();
                // Subscriptions are merged into the in-app list only when both lists exist and the
                // subscription query succeeded; if the in-app query fails, handlePurchaseResult
                // forwards nothing at all.
                if (subResponseCode == 0 && subList != null && inappResult.getPurchasesList() != null) {
                    inappResult.getPurchasesList().addAll(subList);
                }
            } else {
                subResponseCode = inappResult.getResponseCode();
            }
            //成功购买的结果
            handlePurchaseResult(inappResult);
        }, null);
    }
    /**
     * Empties the stored currency string and the in-memory pay configs.
     */
    public void clearCurrency() {
        PrefStore.putString("k_gp_currency", "");
        PayConfigs.INSTANCE.clear();
    }

}
