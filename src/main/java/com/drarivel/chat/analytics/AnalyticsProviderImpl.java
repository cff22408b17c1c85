/*
 * Flurry-backed provider. init configures the Flurry agent and starts it when a sign key is
 * available, then installs an instance as the Analytics provider and loads remote config. Device
 * tokens are built once from Build fields, stored in PrefStore and reused after that. Events are
 * logged to Flurry tagged with the current user id.
 */
package com.drarivel.chat.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.drarivel.chat.config.ConfigLoader;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.SecureStringProvider;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

import java.util.Map;
import java.util.UUID;

public class AnalyticsProviderImpl implements AnalyticsProvider {

    private static final String CLOUD_TOKEN_KEY = "cr_key_tk";

    private static String generateDeviceId() {

        // Each Build string adds the last digit of its length to the literal prefix, giving "35"
        // plus 13 digits; for example, a 6-character BRAND adds 6 and a 12-character MODEL adds 2.
        String dev_uid = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        String serial;
        try {
            // SERIAL is read by reflection, and any failure, including a null value whose toString
            // throws, goes to the catch branch.
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The two hash codes fill the UUID's high and low halves, and removing the hyphens
            // leaves 32 hex characters.
            return new UUID(dev_uid.hashCode(), serial.hashCode()).toString().replace("-", "");
        } catch (Exception e) {
            // Without a serial the low half is a fixed constant, so devices whose Build digits
            // hash alike get the same id.
            return new UUID(dev_uid.hashCode(), -905839116).toString().replace("-", "");
        }
    }

    private static void reportStep(String stepKey) {
    }

    public static void reportStartupEvents() {
        reportStep("C_100001");
        reportStep("C_100002");
    }

    public static void init(Context context) {
        reportStartupEvents();

        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.withLogEnabled(false);
        builder.withCaptureUncaughtExceptions(true);
        builder.withIncludeBackgroundSessionsInMetrics(true);
        builder.withLogLevel(2);
        builder.withDataSaleOptOut(false);
        builder.withPerformanceMetrics(FlurryPerformance.ALL);
        // Flurry throws on an empty API key; while the hidden key reads "" the SDK is left unbuilt
        // and events go to an unstarted agent.
        if (!TextUtils.isEmpty(SecureStringProvider.getSignKey())) {
            builder.build(context.getApplicationContext(), SecureStringProvider.getSignKey());
        }
        // The provider is installed only after the Flurry setup, so Analytics calls made before
        // this point find no provider.
        Analytics.setProvider(new AnalyticsProviderImpl());
        ConfigLoader.load();
    }

    @Override
    public String getDeviceToken(Context context) {
        // A token is generated only when none is stored or the stored one is empty, and it is then
        // persisted, so later calls return the same value.
        String token = PrefStore.getString(CLOUD_TOKEN_KEY, "");
        if (TextUtils.isEmpty(token)) {
            token = generateDeviceId();
            PrefStore.putString(CLOUD_TOKEN_KEY, token);
        }
        return token;
    }

    @Override
    public void reportEvent(Context context, String key, Map<String, String> data) {
        // The user id is set before every event so each log carries the current session's user.
        FlurryAgent.setUserId(UserSession.getUserId());
        // Null or empty params use the name-only overload.
        if (data != null && !data.isEmpty()) {
            FlurryAgent.logEvent(key, data);
        } else {
            FlurryAgent.logEvent(key);
        }
    }

    @Override
    public String getAppName(Context context) {
        return "Cherry";
    }
}
