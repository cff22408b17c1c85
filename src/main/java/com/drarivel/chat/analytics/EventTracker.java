/*
 * Builds event names with fixed prefixes and passes them to Analytics, and derives a pay-tier code
 * from VIP state and coin balance.
 */
package com.drarivel.chat.analytics;

import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.VideoChatConfig;
import com.drarivel.chat.utils.CommonConfigUtil;

import java.util.Map;

public final class EventTracker {
    private EventTracker() {
    }

    /**
     * Returns "1" or "2" for VIP users and "5" or "6" otherwise, using the first of each pair only
     * when the balance is strictly above the video-chat price. With the default price of 30, a
     * balance of 30 is not above it and gives "2" or "6".
     */
    public static final String getPayTier() {
        VideoChatConfig config = CommonConfigUtil.getCommonConfig();
        if (config == null) {
            // Without a loaded config, a price of 30 is assumed.
            config = new VideoChatConfig();
            config.videoChatPrice = 30;
        }

        if (UserSession.isVipActive()) {
            if (UserSession.getBalance() > config.videoChatPrice) {
                return "1";
            } else {
                return "2";
            }
        } else {
            if (UserSession.getBalance() > config.videoChatPrice) {
                return "5";
            } else {
                return "6";
            }
        }
    }

    public static final void reportPageShow(String key) {
        Analytics.reportEvent("cr_show_" + key, null);
    }

    public static final void reportPageClick(String key, Map<String, String> params) {
        Analytics.reportEvent("cr_click_" + key, params);
    }

    public static final void reportEvent(String key, Map<String, String> params) {
        Analytics.reportEvent(key, params);
    }

    public static final void reportPageShowWithParams(String page, Map<String, String> params) {
        Analytics.reportEvent("cr_show_" + page, params);
    }
}
