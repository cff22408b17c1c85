/*
 * Test application that replaces the backend with an in-process BackendServer and wipes the app's
 * static state, so each Robolectric test behaves like a new install. onCreate keeps a fixed order:
 * start or reuse the server, aim RetrofitClient.BASE_URL at it, drain the previous test's calls
 * and queued messages, reset statics, give the device a new ANDROID_ID, configure the media
 * shadow, and only then run MeetCherryApp.onCreate. Tests afterwards use settle or idleUntil to
 * drive the paused main looper until calls finish or a condition holds.
 */
package com.drarivel.chat;

import android.os.Looper;
import android.provider.Settings;

import com.drarivel.backend.BackendServer;
import com.drarivel.chat.greendao.DbManager;
import com.drarivel.chat.im.ImManager;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.ClickUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.rong.imlib.RongIMClient;
import okhttp3.Dispatcher;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests host it: the backend replacement runs on loopback and the app's own setting,
 * RetrofitClient.BASE_URL, points at it before the real MeetCherryApp starts.
 */
public class LoopbackApp extends MeetCherryApp {

    /** One server per Robolectric sandbox, like the one client RetrofitClient builds there. */
    public static BackendServer server;
    /**
     * Grows by one per onCreate while the class stays loaded, so consecutive installs get
     * different ANDROID_ID suffixes.
     */
    private static int installs;

    /** The length every media source plays for, as a decoder would report it. */
    public static final int MEDIA_DURATION_MS = 10_000;

    @Override
    public void onCreate() {
        try {
            // The field is static, so the server survives between tests in the same sandbox; only
            // the first onCreate starts one.
            if (server == null) {
                server = BackendServer.start();
            }
        } catch (IOException e) {
            // A server that cannot start fails app creation, so every test in the sandbox stops
            // here instead of later with connection errors.
            throw new IllegalStateException(e);
        }
        RetrofitClient.BASE_URL = server.baseUrl();
        // Each test is a new install in a new process. What the last test's app left running stops
        // first: its seduce scheduler, its calls (five quiet turns in a row), then what their
        // answers posted to the main looper. A late answer (a 1001, a seduce message) would reach
        // this test's session.
        SeduceManager.Companion.reset();
        // On later installs, getDefault still returns the previous test's client here, because
        // freshInstall clears RetrofitClient.instance only afterwards. Its dispatcher is the one
        // whose calls must finish.
        Dispatcher calls = RetrofitClient.getDefault().okHttpClient.dispatcher();
        // Stops once five checks in a row see no running call, or silently after 250 checks of 20
        // ms, about 5 s. For example, if a call is still running on the first three checks, quiet
        // reaches 5 on the eighth and the loop ends.
        for (int quiet = 0, turns = 0; quiet < 5 && turns < 250; turns++) {
            quiet = calls.runningCallsCount() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        // Runs before the ANDROID_ID write and super.onCreate, so app start sees only emptied
        // statics.
        freshInstall();
        // A phone has an ANDROID_ID; Robolectric's device starts without one. Each test is a new
        // phone, so the server knows it as a new guest.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, String.format("a1b2c3d4e5f6%04x", 0x0718 + installs++));
        // A phone's decoder tells its MediaPlayer what a source holds; Robolectric's plays only what it is told.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        super.onCreate();
    }

    /**
     * Robolectric keeps the app's classes between tests; each test starts as a new install in a
     * new process: the app instance and its database, the HTTP client, the preferences PrefStore
     * holds on to, the session's cached user, the last click's time, the activities ActivityStack
     * tracks, the screens registered on EventBus, the listeners ImManager hands IM messages to, the
     * seduce scheduler and the IM client's local store start over.
     */
    private void freshInstall() {
        try {
            // Statics are written by reflection with a null receiver. sInstance is pointed at this
            // new application object, so code reading that field gets the current app.
            field(MeetCherryApp.class, "sInstance").set(null, this);
            // The session is null before any app has created one, as on the first install, and
            // then there is nothing to close.
            if (DbManager.getSession() != null) {
                // closed here, on the main thread, rather than by a finalizer once collected
                DbManager.getSession().getDatabase().close();
            }
            // With the singleton cleared, the next RetrofitClient access cannot reuse the previous
            // test's client.
            field(RetrofitClient.class, "instance").set(null, null);
            ((Map<?, ?>) field(RetrofitClient.class, "serviceCache").get(null)).clear();
            // EventBus.getDefault builds a new bus when defaultInstance is null, which drops every
            // subscriber the old screens registered.
            field(EventBus.class, "defaultInstance").set(null, null);
            field(PrefStore.class, "sharedPrefs").set(null, null);
            field(UserSession.class, "currentUser").set(null, null);
            // Without this, a tap in the new test within 500 ms of the previous test's last tap
            // would be swallowed by ClickUtils.isFastClick.
            field(ClickUtils.class, "lastClickTime").set(null, 0L);
            field(ActivityStack.class, "startedCount").set(null, 0);
            ((List<?>) field(ActivityStack.class, "activities").get(null)).clear();
            ((List<?>) field(ActivityStack.class, "listeners").get(null)).clear();
            ((Map<?, ?>) field(ImManager.class, "listeners").get(ImManager.getInstance())).clear();
            SeduceManager.setRunning(false);
            RongIMClient im = RongIMClient.getInstance();
            im.logout();
            ((Map<?, ?>) field(RongIMClient.class, "stores").get(im)).clear();
            ((List<?>) field(RongIMClient.class, "pending").get(im)).clear();
        } catch (ReflectiveOperationException e) {
            // A field that is renamed or removed surfaces here as NoSuchFieldException or
            // IllegalAccessException and fails app creation for every test.
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField sees only fields declared on owner itself, not inherited ones;
     * setAccessible opens private ones.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper until the app's requests have all answered: five quiet turns in a row, as
     * a request the looper hands to an Rx io thread starts a moment later.
     */
    public static void settle() {
        // A one-element array lets the lambda keep its counter from one condition check to the
        // next.
        int[] quiet = {0};
        // Each check either adds a quiet turn or resets the count to 0, and idleUntil runs the
        // looper and sleeps 20 ms between checks. Settling therefore takes about 100 ms with no
        // running call. getDefault is read at each check, so the count follows the current app's
        // client.
        idleUntil(() -> (quiet[0] = RetrofitClient.getDefault().okHttpClient.dispatcher().runningCallsCount() == 0
                ? quiet[0] + 1 : 0) >= 5);
    }

    /** Runs the main looper, as a phone would, until the condition holds (at most 30 s). */
    public static void idleUntil(BooleanSupplier condition) {
        // Real-time deadline. idle runs only tasks already due without moving the looper clock, so
        // delayed posts stay queued while this waits on other threads.
        long end = System.currentTimeMillis() + 30_000;
        // The condition is checked before the first idle, so a condition that already holds
        // returns at once without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives network and Rx threads time to answer and post back between
                // looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
