/*
 * Keeps the user's VIP and coin balance in one process-wide LiveData and refreshes it from the
 * server. fetchBalance skips the request when there is no auth key. On a good response it copies
 * the expiry and coins into UserSession, publishes the result, calls the caller's success function
 * and may notify MessageSender; any other response or a network error calls the failure function.
 * refreshBalance and scheduleRefresh wrap it with the shared no-op callbacks, and updateCoins
 * edits the coins of the value already held.
 */
package com.drarivel.chat.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.VipCoinInfo;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UserBalanceManager {
    /**
     * Created eagerly when the class loads; getInstance and Companion.getInstance both return it.
     */
    private static final UserBalanceManager INSTANCE = new UserBalanceManager();
    private final MutableLiveData<VipCoinInfo> balanceLiveData = new MutableLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Companion Companion = new Companion();

    private UserBalanceManager() {
    }

    public static final UserBalanceManager getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        private Companion() {
        }

        public final UserBalanceManager getInstance() {
            return UserBalanceManager.INSTANCE;
        }


    }
    public final MutableLiveData<VipCoinInfo> getBalance() {
        return balanceLiveData;
    }

    /**
     * Changes the held object in place and reposts it, and does nothing if no value has been
     * loaded yet. postValue may be called from any thread, and observers are told later on the
     * main thread. The cast narrows coins to int.
     */
    public final void updateCoins(long coins) {
        VipCoinInfo value = balanceLiveData.getValue();
        if (value != null) {
            value.setCoin((int) coins);
            balanceLiveData.postValue(value);
        }

    }

    public final void fetchBalance(final kotlin.jvm.functions.Function1<? super VipCoinInfo, Unit> onSuccess, final kotlin.jvm.functions.Function0<Unit> onFailed) {
        // With no auth key neither callback runs, so a caller cannot rely on onFailed to end a
        // wait.
        if (TextUtils.isEmpty(UserSession.getAuthKey())) {
            return;
        }

        RetrofitClient.createService(UserApi.class)
                .getCoinLeft()
                .enqueue(new Callback<GenericResponse<VipCoinInfo>>() {
                    @Override
                    public void onResponse(Call<GenericResponse<VipCoinInfo>> call,
                                        Response<GenericResponse<VipCoinInfo>> response) {
                        GenericResponse<VipCoinInfo> bean = response.body();
                        if (bean != null && bean.isSuccess() && bean.result != null) {
                            // The expiry and the coins are stored in the session before observers
                            // and onSuccess see the new value.
                            UserSession.setVipExpiry(bean.result.getVip());
                            UserSession.setBalance(bean.result.getCoin());
                            balanceLiveData.setValue(bean.result);
                            onSuccess.invoke(bean.result);
                            // Runs after onSuccess, and only when the result has a positive VIP
                            // value while the session holds no RongCloud token.
                            if (bean.result.getVip() > 0L && !UserSession.hasRongCloudToken()) {
                                MessageSender.onVipActivated();
                            }
                            return;
                        }
                        // A missing body, an unsuccessful body or a body without a result goes
                        // through onFailure, so both failure paths end in onFailed.
                        onFailure(call, new Throwable());
                    }

                    @Override
                    public void onFailure(Call<GenericResponse<VipCoinInfo>> call, Throwable t) {
                        onFailed.invoke();
                    }
                });
    }

    public final void refreshBalance() {
        fetchBalance(NoOpSuccessCallback.INSTANCE, NoOpFailureCallback.INSTANCE);
    }

    /**
     * Each call queues its own refresh five seconds later on the main thread. Nothing cancels
     * earlier ones, so two calls give two requests.
     */
    public final void scheduleRefresh() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                refreshBalance();
            }
        }, 5000);
    }

}
