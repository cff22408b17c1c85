/*
 * Static entry points that forward to VideoChatCherryActivity for starting or requesting a video
 * call. Each overload picks the target method from the arguments it gets and adds no logic of its
 * own.
 */
package com.drarivel.chat.ui;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.drarivel.chat.ui.videochat.CallType;
import com.drarivel.chat.ui.videochat.PeerInfo;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;

public class VideoChatLauncher {


    public static void startVideoChat(Context context, String id, PeerInfo peerInfo) {
        VideoChatCherryActivity.Companion.startCallFromChat(context, id, peerInfo);
    }

    /**
     * Passes the fixed source "cr_baby_detail" together with the caller's page, where the first
     * Context overload takes an id instead.
     */
    public static void startVideoChat(Context context, PeerInfo peerInfo, String page) {
        VideoChatCherryActivity.Companion.startCallFromChatWithSource(context, "cr_baby_detail", peerInfo, page);
    }


    /**
     * Needs no Context; only the ids and the caller and mute flags reach startCallByUserId.
     */
    public static void startVideoChat(String from, String page, boolean isCaller, boolean isMute) {
        VideoChatCherryActivity.Companion.startCallByUserId(from, page, isCaller, isMute);
    }



    /**
     * Same arguments plus a CallType, but routed to requestCallByUserId instead of
     * startCallByUserId.
     */
    public static void startVideoChat(String from, String page, boolean isCaller, boolean isMute, CallType callType) {
        VideoChatCherryActivity.Companion.requestCallByUserId(from, page, isCaller, isMute, callType);
    }

    /**
     * Same target as the first overload, for callers that hold a FragmentActivity.
     */
    public static void startVideoChat(FragmentActivity activity, String from, PeerInfo peerInfo) {
        VideoChatCherryActivity.Companion.startCallFromChat(activity, from, peerInfo);
    }

    public static void startVideoChat(Context context, String peerId, PeerInfo peerInfo, boolean isCaller, CallType callType, String from) {
        // Unlike the other overloads, this one goes through launchIncoming rather than
        // the companion's start methods.
        VideoChatCherryActivity.launchIncomingCall(context, peerId, peerInfo, isCaller, callType, from);
    }

}
