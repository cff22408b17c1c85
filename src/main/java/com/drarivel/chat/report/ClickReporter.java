/*
 * Adds key prefixes before calling EventTracker: button clicks become "cr_click_btn_" plus the
 * key, other clicks become "cr_click_" plus the key, and payment successes become "cr_paysuccess_"
 * plus the tag.
 */
package com.drarivel.chat.report;

import com.drarivel.chat.analytics.EventTracker;

import java.util.Map;

public class ClickReporter {

    public static void reportButtonClick(String btnKey, Map<String, String> data) {
        EventTracker.reportPageClick("btn_" + btnKey, data);
    }

    public static void reportEvent(String key, Map<String, String> data) {
        EventTracker.reportPageClick(key, data);
    }


    public static void reportPaySuccess(String tag, Map<String, String> data) {
        EventTracker.reportEvent("cr_paysuccess_" + tag, data);
    }
}
