/*
 * Per-user flags in PrefStore, plus access to ConfigHolder and the product fetch for the
 * repurchase offer. Each flag key appends the current user id, so every user has separate flags.
 */
package com.drarivel.chat.onefree;

import androidx.lifecycle.LiveData;

import com.drarivel.chat.config.ConfigHolder;
import com.drarivel.chat.network.NetworkBoundResource;
import com.drarivel.chat.network.Resource;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.prefs.PrefStore;

import java.util.List;

public class OneFreeHelper {

    // ============================================================
    //  本地标记存取
    // ============================================================

    /** 是否已展示过老用户复购弹窗 */
    public static boolean hasShownOneFree() {
        // A stored 1 means shown, and any other value, including the missing default of 0, counts
        // as not shown.
        return PrefStore.getInt("cr_koursoas" + UserSession.getUserId(), 0) == 1;
    }

    public static void markOneFreeCdcShown() {
        PrefStore.putInt("cr_koursoncdc" + UserSession.getUserId(), 1);
    }


    public static void markOneFreeShown() {
        PrefStore.putInt("cr_koursoas" + UserSession.getUserId(), 1);
    }


    public static ConfigHolder getConfig() {
        return ConfigHolder.get();
    }


    public static LiveData<Resource<List<ProductInfo>>> fetchOneFreeProducts() {
        // Loads products for the "GETONEFREE" scene in the stored currency, which is empty when
        // none was saved.
        return NetworkBoundResource.load(UserApi.class, api -> api.getCurrencyByScene("GETONEFREE", PrefStore.getCurrency()));
    }

    public static boolean isConfigEnabled() {
        return getConfig().enabled;
    }
}
