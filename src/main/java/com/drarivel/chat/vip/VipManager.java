/*
 * Process-wide singleton in front of VipRepository for the user's VIP state. getVipLiveData may
 * start a remote fetch, and refresh always does. getVipInfo returns the loaded value or falls back
 * to the copy cached in preferences. The enabled flag is a separate in-memory switch.
 */
package com.drarivel.chat.vip;

import androidx.lifecycle.LiveData;

import com.drarivel.chat.vip.model.VipInfo;
import com.drarivel.chat.network.Resource;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.UserViewModel;

public class VipManager {
    private final VipRepository repository;
    private boolean enabled = false;

    public static void prefetch(UserViewModel viewModel, androidx.appcompat.app.AppCompatActivity activity) {
        UserSession.isBaby();
    }

    private static final VipManager sInstance = new VipManager();

    private VipManager() {
        repository = new VipRepository();
    }

    public static VipManager getInstance() {
        return sInstance;
    }

    public LiveData<Resource<VipInfo>> getVipLiveData() {
        return repository.observe();
    }

    public void setVipInfo(VipInfo info) {
        repository.setVip(info);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public VipInfo getVipInfo() {
        // Reading through getVipLiveData can itself start a fetch; when unwrapData gives null, the
        // preference copy, marked loadedFromCache, is returned instead.
        VipInfo vip = Resource.unwrapData(getVipLiveData());
        if (vip == null) {
            vip = repository.getCachedVip();
        }
        return vip;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void refresh() {
        repository.fetchRemote();
    }
}
