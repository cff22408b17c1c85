package com.drarivel.chat.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.v;

import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.VipCoinInfo;

import g.s;

import k.b_2;
import k.d_2;
import k.r;

/**
 * Process-wide holder of the VIP coin balance. The single instance is created eagerly and is
 * reached through Companion.
 */
public final class UserBalanceManager {
    private static final UserBalanceManager INSTANCE = new UserBalanceManager();
    private final v<VipCoinInfo> balanceLiveData = new v<>();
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
    public final v<VipCoinInfo> getBalance() {
        return balanceLiveData;
    }

    /**
     * Does nothing until a balance object exists. The long is cast to int, so only the low 32 bits
     * survive for counts above Integer.MAX_VALUE.
     */
    public final void updateCoins(long coins) {
        VipCoinInfo value = balanceLiveData.a();
        if (value != null) {
            value.setCoin((int) coins);
            balanceLiveData.a(value);
        }

    }

    /**
     * Without an auth key this returns at once, and neither callback runs.
     */
    public final void fetchBalance(final g.y.c.l<? super VipCoinInfo, s> onSuccess, final g.y.c.a<s> onFailed) {
        if (TextUtils.isEmpty(UserSession.getAuthKey())) {
            return;
        }

        RetrofitClient.createService(UserApi.class)
                .fetchVipCoinInfo()
                .a(new d_2<GenericResponse<VipCoinInfo>>() {
                    @Override
                    public void a(b_2<GenericResponse<VipCoinInfo>> call,
                                        r<GenericResponse<VipCoinInfo>> response) {
                        GenericResponse<VipCoinInfo> bean = response.a();
                        // Any other response, including an empty body or a null result, goes to
                        // the failure overload below, so onFailed still runs.
                        if (bean != null && bean.isSuccess() && bean.result != null) {
                            // The expiry is stored in the session before observers and onSuccess
                            // see the new value.
                            UserSession.setVipExpiry(bean.result.getVipExpiry());
                            balanceLiveData.b(bean.result);
                            onSuccess.b(bean.result);
                            if (bean.result.getVipExpiry() > 0L && !UserSession.hasRongCloudToken()) {
                                MessageSender.onVipActivated();
                            }
                            return;
                        }
                        a(call, new Throwable());
                    }

                    @Override
                    public void a(b_2<GenericResponse<VipCoinInfo>> call, Throwable t) {
                        onFailed.invoke();
                    }
                });
    }

    public final void refreshBalance() {
        fetchBalance(NoOpSuccessCallback.INSTANCE, NoOpFailureCallback.INSTANCE);
    }

    /**
     * Each call posts its own refresh 5000 ms later on the main looper. Repeated calls are not
     * merged.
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
