package com.drarivel.chat.ui;

import android.content.Context;

import androidx.fragment.app.d_2;

import com.drarivel.chat.ui.videochat.CallType;
import com.drarivel.chat.ui.videochat.PeerInfo;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;

/**
 * Every method only forwards to VideoChatCherryActivity, so argument order matters to the callee.
 */
public class VideoChatLauncher {


    public static void startVideoChat(Context context, String id, PeerInfo peerInfo) {
        VideoChatCherryActivity.companion.start(context, id, peerInfo);
    }

    public static void startVideoChat(Context context, PeerInfo peerInfo, String page) {
        // Always passes "cr_baby_detail" as the second argument. Callers cannot change it.
        VideoChatCherryActivity.companion.start(context, "cr_baby_detail", peerInfo, page);
    }


    public static void startVideoChat(String from, String page, boolean isCaller, boolean isMute) {
        VideoChatCherryActivity.companion.start(from, page, isCaller, isMute);
    }



    public static void startVideoChat(String from, String page, boolean isCaller, boolean isMute, CallType callType) {
        VideoChatCherryActivity.companion.start(from, page, isCaller, isMute, callType);
    }

    public static void startVideoChat(d_2 activity, String from, PeerInfo peerInfo) {
        VideoChatCherryActivity.companion.start(activity, from, peerInfo);
    }

    public static void startVideoChat(Context context, String peerId, PeerInfo peerInfo, boolean isCaller, CallType callType, String from) {
        // Unlike the other overloads, this one goes through launchIncoming rather than
        // companion.start.
        VideoChatCherryActivity.launchIncoming(context, peerId, peerInfo, isCaller, callType, from);
    }

}
