/*
 * Reports a page-show analytics event for the feed page; the constructor and reset have empty
 * bodies.
 */
package com.drarivel.chat.ui.babyfeed;

import com.drarivel.chat.analytics.EventTracker;

public final class FeedEvents {

    public FeedEvents(FeedViewModel parent) {
    }

    public final void reset() {
    }


    public final void logFeedOpen() {
        EventTracker.reportPageShow("p_feed");
    }

}
