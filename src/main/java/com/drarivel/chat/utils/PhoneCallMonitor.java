/*
 * Watches the device call state with a small state machine kept across callbacks. RINGING marks an
 * incoming call and posts an event. OFFHOOK marks the call answered or, without prior ringing,
 * outgoing. IDLE measures the elapsed time and resets the flags. listen() must run first; it
 * registers a fresh CallStateListener with the TelephonyManager.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.events.EventBusHelper;

public class PhoneCallMonitor {
    private CallStateListener callListener;

    /**
     * The Context argument is not kept; listen() looks up the telephony service from the
     * application instance instead.
     */
    public PhoneCallMonitor(Context context) {
    }

    public void listen() {
        Object phoneServiceObj = MeetCherryApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneServiceObj == null) {
            return;
        }
        TelephonyManager phoneManager = (TelephonyManager)phoneServiceObj;
        this.callListener = new CallStateListener();
        phoneManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Its flags persist between callbacks, so each state is interpreted against the one before it.
     */
    private class CallStateListener extends PhoneStateListener {
        private boolean isRinging = false;
        private boolean wasAnswered = false;
        private boolean isOutgoing = false;
        private long callStartTime = 0;

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Time since the last RINGING or OFFHOOK. For example, a start at 10000 ms and
                    // IDLE at 70000 ms gives 60000. Before either state arrives, callStartTime is
                    // 0 and the value is the time since boot.
                    long time = SystemClock.elapsedRealtime() - callStartTime;
                    Bundle bundle = new Bundle();
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        bundle.putString("phone_num", phoneNumber);
                    }
                    bundle.putLong("CALL_TIME", time);
                    // Only a call that rang or was answered clears isRinging and wasAnswered here;
                    // an outgoing call clears isOutgoing instead.
                    if (!wasAnswered && !isRinging) {
                        if (isOutgoing) {
                            isOutgoing = false;
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                bundle.putString("phone_num", phoneNumber);
                            }
                        }
                    } else {
                        isRinging = false;
                        wasAnswered = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 电话处于接听状态
                    if (isRinging) {
                        // 手机此时是从响铃变成接听状态
                        callStartTime = SystemClock.elapsedRealtime();
                        wasAnswered = true;
                        isRinging = false;
                    } else {
                        // 没有响铃，则可能是拨号状态
                        callStartTime = SystemClock.elapsedRealtime();
                        isOutgoing = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 电话正在响铃
                    isRinging = true;
                    callStartTime = SystemClock.elapsedRealtime();
                    // Posted on each RINGING callback, before the call is answered or ends.
                    onIncomingCall();
                    break;

            }
        }

        private void onIncomingCall() {
            EventBusHelper.postInteger(7);
        }
    }
}
