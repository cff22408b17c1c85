/*
 * Reports video-call analytics events, each built as a string map and sent through
 * Analytics.reportEvent, or through EventTracker for page-click and page-show events. Two static
 * methods take the chat id and peer id as arguments and need no view model; the instance methods
 * read from, preFrom, peer id, chat id and call type from the VideoCallViewModel given at
 * construction. Whether the current user is a baby, according to UserSession, decides which id is
 * reported as cr_baby_id and whether some events are sent at all. A positive start time marks a
 * call as connected.
 */
package com.drarivel.chat.ui.videochat;

import com.drarivel.chat.analytics.Analytics;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.utils.KeyguardUtils;

import java.util.HashMap;

/**
 * Builds event parameter maps from VideoCallViewModel state. Missing values go in as null, which
 * HashMap accepts.
 */
public class VideoChatAnalytics {
    /**
     * Read on every instance call and never null-checked, so it must be set for any of those
     * methods to work.
     */
    VideoCallViewModel viewModel;

    VideoChatAnalytics(VideoCallViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * peerId is turned into a string, so 0 is reported as "0"; chatId and reason are put in as
     * given.
     */
    public static void trackCallNoShow(String chatId, long peerId, String reason) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_peerid", String.valueOf(peerId));
        params.put("cr_chatid", chatId);
        params.put("cr_k_reason", reason);
        Analytics.reportEvent("cr_recv_callmsg_noshow", params);
    }

    public static void trackCallReceived(boolean isOfflineMsg, String chatId, long peerId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_peerid", String.valueOf(peerId));
        params.put("cr_chatid", chatId);
        params.put("cr_is_ofl", String.valueOf(isOfflineMsg));
        Analytics.reportEvent("cr_recv_callmsg", params);
    }

    /**
     * A call counts as connected once the view model has a positive start time; zero means it
     * never connected.
     */
    private boolean isCallConnected() {
        return viewModel.getStartTimeMillis() > 0;
    }

    void trackCallExchange() {
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_chatid", viewModel.getChatId());
        params.put("cr_k_from", viewModel.getFrom());
        params.put("cr_pre_from", viewModel.getPreFrom());
        // A null call type reports null; otherwise the enum's string is reported, so CALLING gives
        // "calling".
        params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
        Analytics.reportEvent("cr_act_call_exchange", params);
    }

    void trackCallButtonClick(String btn) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_btn", btn);
        params.put("cr_k_from", viewModel.getFrom());
        params.put("cr_pre_from", viewModel.getPreFrom());
        params.put("cr_peerid", String.valueOf(viewModel.getPeerUserId()));
        params.put("cr_chatid", viewModel.getChatId());
        params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
        // Sent through EventTracker as a click on the "called" page, not through Analytics.
        EventTracker.reportPageClick("called", params);
    }

    void trackCallingSuccess(boolean isPeerOffline) {
        HashMap<String, String> params = new HashMap<>();
        String babyId;
        // A baby user reports their own id; any other user reports the peer, so peer 42 gives
        // "42".
        if (UserSession.isBaby()) {
            babyId = UserSession.getUserId();
        } else {
            babyId = String.valueOf(viewModel.getPeerUserId());
        }
        params.put("cr_peerid", String.valueOf(viewModel.getPeerUserId()));
        params.put("cr_chatid", viewModel.getChatId());
        params.put("cr_baby_id", babyId);
        params.put("cr_is_baby_calling", String.valueOf(UserSession.isBaby()));
        // The peer's online state is added only for non-baby users.
        if (!UserSession.isBaby()) {
            params.put("cr_status", isPeerOffline ? "offline" : "online");
        }
        params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
        params.put("cr_k_from", viewModel.getFrom());
        params.put("cr_pre_from", viewModel.getPreFrom());
        Analytics.reportEvent("cr_calling_success", params);
    }

    void trackCallLimit() {
        // The peer id is sent under cr_peerid, even though the local variable is named babyId.
        String babyId = String.valueOf(viewModel.getPeerUserId());
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_k_from", viewModel.getFrom());
        params.put("cr_pre_from", viewModel.getPreFrom());
        params.put("cr_peerid", babyId);
        params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
        Analytics.reportEvent("cr_act_call_limit", params);
    }

    void trackCustomEvent(String eventId) {
        // Read once before the map is built and sent as "true" or "false".
        String isScreenLocked = String.valueOf(KeyguardUtils.isScreenLocked());
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_isAppFore", String.valueOf(viewModel.isForeground()));
        params.put("cr_is_sc_lc", isScreenLocked);
        params.put("cr_k_from", viewModel.getFrom());
        params.put("cr_pre_from", viewModel.getPreFrom());
        params.put("cr_peerid", String.valueOf(viewModel.getPeerUserId()));
        params.put("cr_chatid", viewModel.getChatId());
        params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
        Analytics.reportEvent(eventId, params);
    }

    void trackCallShow() {
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_peerid", String.valueOf(viewModel.getPeerUserId()));
        params.put("cr_chatid", viewModel.getChatId());
        params.put("cr_isAppFore", String.valueOf(viewModel.isForeground()));
        params.put("cr_is_sc_lc", String.valueOf(KeyguardUtils.isScreenLocked()));
        params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
        Analytics.reportEvent("cr_recv_callmsg_show", params);
    }

    void trackVideoChatEvent(String eventId) {
        // Baby users never send this event.
        if (UserSession.isBaby()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_evt", eventId);
        params.put("cr_baby_id", String.valueOf(viewModel.getPeerUserId()));
        Analytics.reportEvent("cr_m_videochat", params);
    }

    void trackVideoing() {
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_k_from", viewModel.getFrom());
        params.put("cr_pre_from", viewModel.getPreFrom());
        String babyId;
        if (UserSession.isBaby()) {
            babyId = UserSession.getUserId();
        } else {
            babyId = String.valueOf(viewModel.getPeerUserId());
        }
        params.put("cr_baby_id", babyId);
        // True only for a baby who placed the call, whereas trackCallingSuccess sends the baby
        // flag alone.
        params.put("cr_is_baby_calling", String.valueOf(viewModel.isCaller() && UserSession.isBaby()));
        params.put("cr_peerid", String.valueOf(viewModel.getPeerUserId()));
        params.put("cr_chatid", viewModel.getChatId());
        params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
        EventTracker.reportPageShowWithParams("cr_p_videoing", params);
    }

    void trackVideoFailed(String error) {
        // Reported only for a call whose video started but never connected; failures after the
        // call connects are not counted here.
        if (viewModel.isVideoStarted() && !isCallConnected()) {
            HashMap<String, String> params = new HashMap<>();

            String babyId;
            if (UserSession.isBaby()) {
                babyId = UserSession.getUserId();
            } else {
                babyId = String.valueOf(viewModel.getPeerUserId());
            }
            boolean isBabyCalled = viewModel.isCaller() && UserSession.isBaby();
            params.put("cr_baby_id", babyId);
            params.put("cr_is_baby_calling", String.valueOf(isBabyCalled));
            params.put("cr_k_reason", error);
            params.put("cr_k_from", viewModel.getFrom());
            params.put("cr_pre_from", viewModel.getPreFrom());
            params.put("cr_k_vct_type", viewModel.callType != null ? viewModel.callType.getValue() : null);
            Analytics.reportEvent("cr_video_failed", params);
        }
    }

    void trackDuration() {
        // No duration is sent for a call that never connected. The event id is the same as in
        // trackVideoChatEvent, but here the event carries only the duration.
        if (!isCallConnected()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("cr_duration_second", String.valueOf(viewModel.getDurationSeconds()));
        Analytics.reportEvent("cr_m_videochat", params);
    }
}
