package com.drarivel.chat.ui.videochat;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarivel.chat.config.CallBlockManager;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.api.BabyApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.UserProfile;
import com.drarivel.chat.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the peer passed in the fragment arguments and the profile fetched for it.
 */
public final class CallWaitViewModel extends ViewModel {
    private MutableLiveData<UserProfile> peerProfile = new MutableLiveData<>();

    private PeerInfo peerBean;

    public final void readArguments(Bundle arguments) {
        if (arguments == null) {
            return;
        }
        // Reads key "k_peerbean". If the arguments or the key are missing, peerBean stays null and
        // requestPeerProfile does nothing.
        peerBean = arguments.getParcelable("k_peerbean");
    }

    public final boolean canPlayIntroVideo() {
        // Requires the CallBlockManager callEnabled switch and a loaded profile with a non-empty
        // videoIntroduction.
        return CallBlockManager.getInstance().callEnabled && peerProfile.getValue() != null && !TextUtils.isEmpty(peerProfile.getValue().videoIntroduction);
    }

    public final MutableLiveData<UserProfile> getPeerProfile() {
        return peerProfile;
    }

    public final PeerInfo getPeerBean() {
        return peerBean;
    }

    public final void requestPeerProfile() {
        if (peerBean == null) {
            return;
        }
        RetrofitClient.createService(BabyApi.class).getBabyInfo(String.valueOf(peerBean.peerId)).enqueue(new Callback<GenericResponse<UserProfile>>() {
            @Override
            public void onResponse(Call<GenericResponse<UserProfile>> call, Response<GenericResponse<UserProfile>> response) {
                UserProfile data = null;
                if (response.body() != null) {
                    GenericResponse<UserProfile> body = response.body();
                    data = body.result;
                }
                // A missing body or a null result is treated like a network failure. It is only
                // logged, and the LiveData keeps its previous value.
                if (data == null) {
                    onFailure(call, new Throwable("server response error"));
                    return;
                }
                getPeerProfile().setValue(data);
            }

            @Override
            public void onFailure(Call<GenericResponse<UserProfile>> call, Throwable t) {
                Logger.logDebug("VideoChatActivity", t.getMessage());
            }
        });
    }
}
