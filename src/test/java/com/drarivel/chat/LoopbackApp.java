package com.drarivel.chat;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.drarivel.backend.BackendServer;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.ClickUtils;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests host it: the backend replacement runs on loopback and the app's own setting,
 * RetrofitClient.BASE_URL, points at it before the real MeetCherryApp starts.
 */
public class LoopbackApp extends MeetCherryApp {

    /** One server per Robolectric sandbox, like the one client RetrofitClient builds there. */
    public static BackendServer server;

    /** The length every media source plays for, as a decoder would report it. */
    public static final int MEDIA_DURATION_MS = 10_000;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = BackendServer.start();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RetrofitClient.BASE_URL = server.baseUrl();
        // Each test is a new install. The calls an earlier test's session left running end first:
        // a late 1001 answer to them would sign this test's session out.
        Dispatcher calls = RetrofitClient.getDefault().okHttpClient.dispatcher();
        for (long end = System.currentTimeMillis() + 5_000; calls.runningCallsCount() > 0 && System.currentTimeMillis() < end; ) {
            SystemClock.sleep(20);
        }
        freshInstall();
        // A phone has an ANDROID_ID; Robolectric's device starts without one.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A phone's decoder tells its MediaPlayer what a source holds; Robolectric's plays only what it is told.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        super.onCreate();
    }

    /**
     * Robolectric keeps the app's classes between tests: the preferences PrefStore holds on to,
     * the session's cached user, the last click's time and the activities ActivityStack tracks
     * start over, as in a new process.
     */
    private static void freshInstall() {
        try {
            for (Field field : new Field[]{PrefStore.class.getDeclaredField("sharedPrefs"),
                    UserSession.class.getDeclaredField("currentUser"), ClickUtils.class.getDeclaredField("lastClickTime"),
                    ActivityStack.class.getDeclaredField("activities"), ActivityStack.class.getDeclaredField("listeners"),
                    ActivityStack.class.getDeclaredField("startedCount")}) {
                field.setAccessible(true);
                if (List.class.isAssignableFrom(field.getType())) {
                    ((List<?>) field.get(null)).clear();
                } else {
                    field.set(null, field.getType() == long.class ? (Object) 0L : field.getType() == int.class ? (Object) 0 : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the app's requests have all answered: five quiet turns in a row, as
     * a request the looper hands to an Rx io thread starts a moment later.
     */
    public static void settle() {
        int[] quiet = {0};
        idleUntil(() -> (quiet[0] = RetrofitClient.getDefault().okHttpClient.dispatcher().runningCallsCount() == 0
                ? quiet[0] + 1 : 0) >= 5);
    }

    /** Runs the main looper, as a phone would, until the condition holds (at most 30 s). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
