/*
 * Supplies a callback whose success and error handlers both do nothing, for the user lookup
 * started when a conversation is opened.
 */
package com.drarivel.chat.im.conversationlist;

import com.drarivel.chat.greendao.RongUserBean;
import com.drarivel.chat.greendao.RongUserRepository;

/* 加载结果无需处理。 */
public final class EmptyGreenDaoCallback implements RongUserRepository.RongUserCallback {
    EmptyGreenDaoCallback() {
    }

    @Override
    public void onSuccess(RongUserBean bean) {
    }

    @Override
    public void onError() {
    }
}
