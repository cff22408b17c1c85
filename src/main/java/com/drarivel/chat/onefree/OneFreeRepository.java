/*
 * Singleton that holds the repurchase product LiveData. getProductsLiveData reuses the cached
 * stream unless it is absent, has no value or is in error, and getCachedProduct reads its first
 * item. clearCache records the purchase and drops the singleton, so the next getInstance starts
 * with no cache.
 */
package com.drarivel.chat.onefree;

import androidx.lifecycle.LiveData;

import com.drarivel.chat.network.Resource;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.vip.VipManager;
import com.drarivel.chat.vip.model.VipInfo;

import java.util.List;

/**
 * 老用户复购商品仓库
 * <p>
 * 老用户复购只使用 productList[0]
 */
public class OneFreeRepository {

    private static volatile OneFreeRepository instance;

    /** 商品 LiveData 缓存，为空或出错时重新拉取 */
    private LiveData<Resource<List<ProductInfo>>> cachedProducts;

    private OneFreeRepository() {
    }

    /**
     * Double-checked locking on the volatile field so concurrent callers share one object.
     */
    public static OneFreeRepository getInstance() {
        if (instance == null) {
            synchronized (OneFreeRepository.class) {
                if (instance == null) {
                    instance = new OneFreeRepository();
                }
            }
        }
        return instance;
    }

    public static boolean shouldShowOneFree() {
        VipInfo vipInfo = VipManager.getInstance().getVipInfo();
        boolean notRecord = PrefStore.getInt("cr_kouronc", 0) == 0;
        boolean shown = OneFreeHelper.hasShownOneFree();
        if (vipInfo != null) {
            // Needs the per-user shown flag set and the global record key still at 0; when VIP
            // info exists, isDouble must also be false.
            return !vipInfo.isDouble && notRecord && shown;
        } else {
            return notRecord && shown;
        }
    }


    public ProductInfo getCachedProduct() {
        if (cachedProducts != null) {
            Resource<List<ProductInfo>> r = cachedProducts.getValue();
            if (Resource.isSuccess(r) && r.getData() != null && !r.getData().isEmpty()) {
                return r.getData().get(0);
            }
        }
        return null;
    }


    public LiveData<Resource<List<ProductInfo>>> getProductsLiveData() {
        // A stream with no value yet is refetched, as is one in ERROR, while LOADING and SUCCESS
        // streams are kept.
        if (cachedProducts != null && cachedProducts.getValue() != null && cachedProducts.getValue().getStatus() != Resource.Status.ERROR) {
            return cachedProducts;
        }
        cachedProducts = OneFreeHelper.fetchOneFreeProducts();
        return cachedProducts;
    }


    public void clearCache() {
        // After this, shouldShowOneFree returns false, and the VIP info is saved back with
        // isDouble true.
        PrefStore.putInt("cr_kouronc", 1);
        VipInfo vipInfo = VipManager.getInstance().getVipInfo();
        if (vipInfo != null) {
            vipInfo.isDouble = true;
            VipManager.getInstance().setVipInfo(vipInfo);
        }
        instance = null;
    }
}
