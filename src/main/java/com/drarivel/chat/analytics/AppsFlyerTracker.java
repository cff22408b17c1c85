/*
 * Wraps AppsFlyer. init starts the SDK once and sets the enabled flag, and reportEvent sends
 * events only after that, adding version and user fields to every payload.
 */
package com.drarivel.chat.analytics;

import com.appsflyer.AppsFlyerLib;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.utils.Logger;
import com.drarivel.chat.utils.SecureStringProvider;
import com.drarivel.chat.utils.UserUtils;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
    private static final String TAG = "AppsFlyerHelper";
    /**
     * Set by init and never reset, so it both gates reporting and makes init run once.
     */
    private static boolean enabled = false;

    public static String getAppsFlyerUid() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(MeetCherryApp.getAppContext());
    }

    public static void reportEvent(String key, Map<String, Object> data) {
        if (enabled) {
            // A caller's map gets the extra keys added in place, and a null map is replaced by a
            // new one.
            if (data == null) {
                data = new HashMap<>();
            }
            data.put("cr_k_vn", "1.0.2");
            data.put("cr_k_vc", 1068);
            data.put("cr_k_us", UserSession.getUserId());
            AppsFlyerLib.getInstance().trackEvent(MeetCherryApp.getAppContext(), key, data);
            Logger.logInfo(TAG, "report af event, key: " + key + ", data: " + data);
        }
    }

    public static void init() {
        if (enabled) return;
        enabled = true;
        AppsFlyerLib appsflyer = AppsFlyerLib.getInstance();
        appsflyer.setDebugLog(false);
        appsflyer.setCustomerUserId(UserUtils.getCustomerId(MeetCherryApp.getAppContext()));
        appsflyer.setCollectIMEI(false);
        // The dev key comes from SecureStringProvider, and tracking starts right after init with
        // the application instance.
        appsflyer.init(SecureStringProvider.getSecretKey(), null, MeetCherryApp.getAppContext());
        appsflyer.startTracking(MeetCherryApp.getInstance());
    }
}
