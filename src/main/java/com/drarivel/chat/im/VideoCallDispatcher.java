/*
 * Routes incoming IM messages of the video domain to call screens. registerCallListener dispatches
 * each message by subtype to one of three handlers; each handler parses a JSON body into PeerInfo
 * and ends in launchCall, where canStartCall first settles conflicts with a call screen already on
 * top. The static callBlocked flag, set from outside, makes every handler drop its message. Online
 * invites launch at once, while offline ones go through a delayed PendingCallCheck that asks the
 * server first. Separately, cancelPendingCallRecord sends a cancel for a chat id left in
 * PrefStore.
 */
package com.drarivel.chat.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.config.CallBlockManager;
import com.drarivel.chat.im.message.BaseCustomMessage;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.api.ChatApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.VideoChatLauncher;
import com.drarivel.chat.ui.videochat.CallType;
import com.drarivel.chat.ui.videochat.FakeVideoCherryActivity;
import com.drarivel.chat.ui.videochat.PeerInfo;
import com.drarivel.chat.ui.videochat.VideoChatAnalytics;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.chat.vip.VipManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallDispatcher {

    /**
     * Process-wide flag written by setChatScreenOpen and read by isChatScreenOpen.
     */
    private static boolean chatScreenOpen;

    /**
     * When true, handleCallInvite, handleCallRequest and handleFakeVideoCall return before parsing
     * their message.
     */
    private static boolean callBlocked;

    private static void handleCallInvite(BaseCustomMessage message) {
        // Blocked invites return here, before analytics, so they are never recorded as received.
        if (isCallBlocked()) return;

        // Only the JSONObject constructor can throw here, because the opt getters return defaults.
        // A body that fails to parse therefore leaves peerId 0 and a null chatId and peerInfo, and
        // showIncomingCall then reports these as "cr_other".
        long peerId = 0;
        PeerInfo peerInfo = null;
        String chatId = null;
        try {
            JSONObject jsonObject = new JSONObject(message.mBody);
            // Invite bodies use the keys "nickname" and "gender", while handleCallRequest and
            // handleFakeVideoCall read "nickName" and "sex". A missing key comes back as 0 or an
            // empty string.
            peerId = jsonObject.optLong("userId");
            String peerNickname = jsonObject.optString("nickname");
            String peerAvatar = jsonObject.optString("avatar");
            int peerSex = jsonObject.optInt("gender");
            String peerCountry = jsonObject.optString("country");
            chatId = jsonObject.optString("chatId");
            int peerAge = jsonObject.optInt("age");
            peerInfo = new PeerInfo(peerId, peerNickname, peerAvatar, peerSex, peerCountry,
                    peerAge, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 记录来电
        VideoChatAnalytics.trackCallReceived(message.isOffline, chatId, peerId);

        // The invite goes on to be shown only when isOutsideOrderTime returns true or the main
        // activity is running. Otherwise it is tracked with the reason "cr_quiettime".
        if (UserSession.isOutsideOrderTime() || ActivityStack.isMainRunning()) {
            //消息可以处理，处理业务
            if (canShowCall()) {
                showIncomingCall(message.isOffline, chatId, peerInfo);
            } else {
                VideoChatAnalytics.trackCallNoShow(chatId, peerId, "cr_calling_or_rushing");
            }
        } else {
            VideoChatAnalytics.trackCallNoShow(chatId, peerId, "cr_quiettime");
        }
    }

    /**
     * Written from outside this class; each handler reads it through isCallBlocked before doing
     * any work.
     */
    public static void setCallBlocked(boolean blocked) {
        callBlocked = blocked;
    }

    private static void showIncomingCall(boolean offline, String chatId, PeerInfo peer) {
        // Two cases stop the call and track it as "cr_other": an empty chatId, including the ""
        // that optString returns for a missing key, and a null peer from a failed parse. In that
        // case the tracked peer id is 0.
        if (TextUtils.isEmpty(chatId) || peer == null) {
            VideoChatAnalytics.trackCallNoShow(chatId, peer == null ? 0 : peer.peerId, "cr_other");
            return;
        }

        if (!offline) {
            launchCall(chatId, peer, CallType.BEINGCALL);
        } else {
            // offline calls are checked with the server after a delay before being shown
            ThreadUtils.postDelayed(new PendingCallCheck(chatId, peer), 2_500);
        }
    }

    private static boolean canShowCall() {
        ActivityStack.getTopActivity();
        return true;
    }

    /**
     * Decides whether a call of the given type may open, based on the activity on top, and
     * finishes any screen that should give way. A fake-video screen on top blocks BEINGCALL_SEDUCE
     * and is finished for any other type. A video chat on top is finished when its own call is
     * BEINGCALL_SEDUCE; otherwise it blocks only CALL_FAKE_VIDEO. For example, a BEINGCALL
     * arriving over a VideoChatCherryActivity whose type is BEINGCALL returns true and finishes
     * nothing.
     */
    public static boolean canStartCall(CallType type) {
        Activity topActivity = ActivityStack.getTopActivity();
        if (topActivity instanceof FakeVideoCherryActivity) {
            if (CallType.BEINGCALL_SEDUCE == type) {
                return false;
            } else {
                topActivity.finish();
            }
        } else if (topActivity instanceof VideoChatCherryActivity) {
            VideoChatCherryActivity activity = (VideoChatCherryActivity) topActivity;
            if (activity.getCallType() == CallType.BEINGCALL_SEDUCE) {
                activity.finish();
            } else if (CallType.CALL_FAKE_VIDEO == type) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a chat id stored under "cr_UNCANCELED_CHATID" and, when one exists, asks the server to
     * cancel that chat with reason "cr_other". The key is cleared only after a successful
     * response, so after an error the id stays stored and the next run of this method sends the
     * cancel again.
     */
    public static void cancelPendingCallRecord() {
        final String chatId = PrefStore.getString("cr_UNCANCELED_CHATID", null);
        if (TextUtils.isEmpty(chatId)) {
            return;
        }
        RetrofitClient
                .createService(ChatApi.class)
                .cancelChat(chatId, 0, "cr_other")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse>() {
                    @Override
                    public void onNext(GenericResponse response) {
                        PrefStore.putString("cr_UNCANCELED_CHATID", null);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
    }

    /**
     * Launches a CALLING_GUIDE call with an empty chat id, unless calls are blocked or a
     * VideoChatCherryActivity is already on top. A body that fails to parse drops the message
     * without launching anything.
     */
    private static void handleCallRequest(BaseCustomMessage message) {
        // 若视频通话已经启动，则忽略
        Activity topActivity = ActivityStack.getTopActivity();
        if (isCallBlocked() || topActivity instanceof VideoChatCherryActivity) {
            return;
        }

        PeerInfo peerInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(message.mBody);
            long peerId = jsonObject.optLong("userId");
            String peerNickname = jsonObject.optString("nickName");
            String peerAvatar = jsonObject.optString("avatar");
            int peerSex = jsonObject.optInt("sex");
            String peerCountry = jsonObject.optString("country");
            int peerAge = jsonObject.optInt("age");
            String peerVideoIntroduction = jsonObject.optString("videoIntroduction");
            peerInfo = new PeerInfo(peerId, peerNickname, peerAvatar, peerSex, peerCountry, peerAge, true);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        launchCall("", peerInfo, CallType.CALLING_GUIDE);
    }

    /**
     * Shared launch path. When the main activity is not running it is started first, and
     * FLAG_ACTIVITY_NEW_TASK is required because the context is the application, not an activity.
     * That start is asynchronous, so the top activity is used only when the main one was running.
     */
    static void launchCall(String chatId, PeerInfo peer, CallType callType) {
        // canStartCall may finish the activity on top as a side effect; a false result ends the
        // launch with no screen opened.
        if (!canStartCall(callType)) return;
        // Captured before the main activity is started below, so both branches at the end know
        // whether top was already valid when this method began.
        boolean mainRunning = ActivityStack.isMainRunning();
        Context context = MeetCherryApp.getInstance();
        if (!mainRunning) {
            Intent intent = new Intent(context, MainCherryActivity.class);
            // setFlags replaces any existing flags with CLEAR_TOP, and addFlags then adds NEW_TASK
            // on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        Activity top = ActivityStack.getTopActivity();
        // The fake video screen is started from the top activity, or from the application when the
        // main one was not running. Every other type goes through
        // VideoChatLauncher with the application context and the earlier mainRunning value.
        if (callType == CallType.CALL_FAKE_VIDEO) {
            FakeVideoCherryActivity.Companion.start(mainRunning ? top : null, peer);
        } else {
            VideoChatLauncher.startVideoChat(context, chatId, peer, mainRunning, callType, "");
        }
    }

    public static void setChatScreenOpen(boolean isOpen) {
        chatScreenOpen = isOpen;
    }

    /**
     * 处理拉单视频消息
     *
     * @param message 消息对象
     */
    private static void handleFakeVideoCall(BaseCustomMessage message) {
        // Fake video calls are dropped while calls are blocked or while VipManager reports
        // enabled.
        if (isCallBlocked()) return;
        if (VipManager.getInstance().isEnabled()) {
            return;
        }

        PeerInfo peerInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(message.mBody);
            jsonObject.optString("chatId");
            long peerId = jsonObject.optLong("userId");
            String peerNickname = jsonObject.optString("nickName");
            String peerAvatar = jsonObject.optString("avatar");
            int peerSex = jsonObject.optInt("sex");
            String peerCountry = jsonObject.optString("country");
            int peerAge = jsonObject.optInt("age");
            String peerVideoUrl = jsonObject.optString("videoUrl");
            peerInfo = new PeerInfo(peerId, peerNickname, peerAvatar, peerSex, peerCountry, peerAge, true);
            // The video URL reaches the fake video screen in PeerInfo.tag, since launchCall passes
            // this peer to FakeVideoCherryActivity.start.
            peerInfo.tag = peerVideoUrl;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        launchCall("", peerInfo, CallType.CALL_FAKE_VIDEO);
    }

    public static boolean isChatScreenOpen() {
        return chatScreenOpen;
    }

    public static boolean isCallBlocked() {
        return callBlocked;
    }

    /**
     * Registers one listener on ImManager for the video domain. It ignores null messages and those
     * whose conversation type is not DOMAIN_VIDEO, then routes by subtype string to
     * handleCallInvite, handleCallRequest or handleFakeVideoCall, and ignores any other subtype.
     * The fake video subtype is also skipped while CallBlockManager reports blocked, a check
     * separate from the callBlocked flag.
     */
    public static void registerCallListener() {
        ImManager.getInstance().addListener(MessageConst.DOMAIN_VIDEO, (conversationType, message) -> {
            if (message == null) {
                return;
            }
            if (TextUtils.equals(conversationType, MessageConst.DOMAIN_VIDEO)) {
                if (TextUtils.equals(message.mSubType, "3010")) {
                    handleCallInvite(message);
                } else if (TextUtils.equals(message.mSubType, "5104")) {
                    handleCallRequest(message);
                } else if (TextUtils.equals(message.mSubType, "5201")
                        && !CallBlockManager.getInstance().isBlocked()
                ) {
                    handleFakeVideoCall(message);
                }
            }
        });
    }
}
