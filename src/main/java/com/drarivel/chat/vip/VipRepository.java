/*
 * Keeps the user's VIP state in one MediatorLiveData and mirrors each value passed to setVip into
 * preferences as JSON, keyed per user id. observe refetches when the state is empty, failed, or
 * only a cached value, unless no user id is known. fetchRemote attaches each network load as a
 * source on the main thread and detaches it once it ends in success or error.
 */
package com.drarivel.chat.vip;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.drarivel.chat.vip.model.VipInfo;
import com.drarivel.chat.network.NetworkBoundResource;
import com.drarivel.chat.network.Resource;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.google.gson.Gson;

public class VipRepository {
    private MediatorLiveData<Resource<VipInfo>> state = new MediatorLiveData<>();

    VipRepository() {
    }

    private void cacheLocally(VipInfo info) {
        String key = "cr_kubslc" + UserSession.getUserId();
        PrefStore.putString(key, new Gson().toJson(info));
    }

    private boolean needsRefresh() {
        // Also true for a success built from a cached VipInfo, so stale preference data gets
        // replaced by a network load.
        return state == null
                || state.getValue() == null
                || state.getValue().getStatus() == Resource.Status.ERROR
                || (state.getValue().getStatus() == Resource.Status.SUCCESS && state.getValue().getData().loadedFromCache);
    }

    public VipInfo getCachedVip() {
        String key = "cr_kubslc" + UserSession.getUserId();
        // When nothing is stored, the default JSON gives a VipInfo with both flags false; the
        // result is then marked loadedFromCache.
        String info = PrefStore.getString(key, "{}");
        VipInfo result = new Gson().fromJson(info, VipInfo.class);
        result.loadedFromCache = true;
        return result;
    }

    public void setVip(VipInfo info) {
        state.setValue(Resource.success(info));
        cacheLocally(info);
    }

    public LiveData<Resource<VipInfo>> observe() {
        if (needsRefresh()) {
            if (TextUtils.isEmpty(UserSession.getUserId())) {
                // Without a user id no request is made, and the current state, possibly still
                // empty, is returned.
                return state;
            } else {
                //请求用户VIP
                fetchRemote();
            }
        }
        return state;
    }

    public void fetchRemote() {
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                MutableLiveData<Resource<VipInfo>> liveData = NetworkBoundResource
                        .load(UserApi.class, UserApi::getPaid);
                state.addSource(liveData, resource -> {
                    state.setValue(resource);
                    // Intermediate states such as loading are forwarded too; the source is
                    // detached only on a final success or error.
                    if (Resource.isError(resource) || Resource.isSuccess(resource)) {
                        state.removeSource(liveData);
                    }
                });
            }
        };
        // MediatorLiveData.addSource and setValue must run on the main thread, so calls from other
        // threads are posted there.
        if (ThreadUtils.isMainThread()) {
            refresh.run();
        } else {
            ThreadUtils.runOnMainThread(refresh);
        }
    }

}
