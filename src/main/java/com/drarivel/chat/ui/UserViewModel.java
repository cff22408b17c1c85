/*
 * ViewModel exposing an ActiveFlagLiveData as the user state, plus clearUserData, which refreshes
 * gift data, balance, common config, pay configs and VIP state and clears the cache.
 */
package com.drarivel.chat.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.drarivel.chat.config.CacheCleaner;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.payment.PayConfigs;
import com.drarivel.chat.vip.ActiveFlagLiveData;
import com.drarivel.chat.vip.VipManager;
import com.drarivel.chat.ui.gift.GiftBoxData;
import com.drarivel.chat.utils.CommonConfigUtil;

public class UserViewModel extends ViewModel {
    /**
     * Exposed as plain LiveData, so observers cannot post values themselves.
     */
    private ActiveFlagLiveData userState = new ActiveFlagLiveData();

    public LiveData<Boolean> getUserState() {
        return userState;
    }

    public void clearUserData() {
        GiftBoxData.fetchGifts();
        releaseCallState();
        CommonConfigUtil.refreshCommonConfig();
        PayConfigs.INSTANCE.refresh();
        CacheCleaner.clear();
        VipManager.getInstance().refresh();
    }

    /**
     * Refreshes the balance only when UserSession has a current user, so calling clearUserData
     * while logged out skips that step.
     */
    protected void releaseCallState() {
        if(UserSession.getCurrentUser()!=null) {
            UserBalanceManager.getInstance().refreshBalance();
        }
    }
}
