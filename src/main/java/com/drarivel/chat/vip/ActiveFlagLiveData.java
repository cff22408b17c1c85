package com.drarivel.chat.vip;

import androidx.lifecycle.v;

/**
 * d() and e() pass opposite flags to b(): true and false.
 */
public class ActiveFlagLiveData extends v<Boolean> {

    @Override
    protected void d() {
        b(true);
    }

    @Override
    protected void e() {
        b(false);
    }

}
