/*
 * Sends analytics events for one baby page, each tagged with the baby id and the user's pay tier
 * from EventTracker. All state comes from the BabyViewModel passed in, which the owning page
 * shares.
 */
package com.drarivel.chat.ui.babyfeed;

import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.im.ImManager;
import com.drarivel.chat.network.AnchorLikeReporter;

import java.util.HashMap;

public final class StatsReporter {

    private BabyViewModel viewModel;

    public StatsReporter(BabyViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * With no baby this yields the text null rather than failing.
     */
    public final String getBabyId() {
        return String.valueOf(viewModel.getBaby() != null ? Long.valueOf(viewModel.getBaby().getUserId()) : null);
    }

    public final void reportProfileClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("cr_baby_id", getBabyId());
        map.put("user_type", EventTracker.getPayTier());
        EventTracker.reportPageClick("btn_by_prfl", map);
    }

    public final void reportChatClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("cr_baby_id", getBabyId());
        map.put("user_type", EventTracker.getPayTier());
        EventTracker.reportPageClick("btn_imchat", map);
    }

    /**
     * Requires a baby and throws NullPointerException otherwise. An already liked baby sends
     * nothing, so the IM notice, the like report and the click event go out only on the first like
     * per user. The caller must call this before markLiked.
     */
    public final void reportLikeClick() {
        if (viewModel.getBaby() == null) {
            throw new NullPointerException();
        }
        long babyId = viewModel.getBaby().getUserId();
        if (viewModel.isLiked(babyId)) {
            return;
        }
        ImManager.Companion.notifyLiked(babyId);
        AnchorLikeReporter.reportLikeAnchor(babyId);
        HashMap<String, String> map = new HashMap<>();
        map.put("cr_baby_id", getBabyId());
        map.put("user_type", EventTracker.getPayTier());
        EventTracker.reportPageClick("btn_like", map);
    }

    public final void reportVideoChatClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("cr_baby_id", getBabyId());
        map.put("user_type", EventTracker.getPayTier());
        EventTracker.reportPageClick("btn_vdo_chat", map);
    }

    /**
     * Reports only for the foreground page; vdo_show tells whether a frame had rendered before
     * this point.
     */
    public final void reportVideoPlay() {
        if (viewModel.isForeground()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("cr_baby_id", getBabyId());
            map.put("user_type", EventTracker.getPayTier());
            map.put("vdo_show", String.valueOf(viewModel.isVideoShown()));
            EventTracker.reportPageShowWithParams("fed_play", map);
        }
    }

}
