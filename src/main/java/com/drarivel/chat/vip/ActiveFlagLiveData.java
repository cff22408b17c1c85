package com.drarivel.chat.vip;

import androidx.lifecycle.MutableLiveData;

/**
 * onActive() and onInactive() pass opposite flags to setValue(): true and false.
 */
public class ActiveFlagLiveData extends MutableLiveData<Boolean> {

    @Override
    protected void onActive() {
        setValue(true);
    }

    @Override
    protected void onInactive() {
        setValue(false);
    }

}
