/*
 * Activity-wide holder shared by the baby pages: the currently selected baby id, and a playing
 * flag that makes the visible page pause when it is true.
 */
package com.drarivel.chat.ui.babyfeed;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class VpViewModel extends ViewModel {

    private MutableLiveData<Long> selectedBabyId = new MutableLiveData<>();

    private MutableLiveData<Boolean> playingState = new MutableLiveData<>();

    public final MutableLiveData<Long> getSelectedBabyId() {
        return this.selectedBabyId;
    }

    public final MutableLiveData<Boolean> getPlayingState() {
        return this.playingState;
    }
}
