/*
 * Starts the app's services once per process, in a fixed order, and keeps the Application in a
 * static field so any code can reach a Context. onCreate stores the instance first. It then sets
 * up the version prefs, the database, the image pipeline, analytics, the SDKs, IM receiving and
 * the call listener, and registers itself on the event bus. A user whose session survived from an
 * earlier run gets messaging connected and the same heartbeat and polling that a later login
 * starts through onEvent.
 */
package com.drarivel.chat;

import android.app.Application;
import android.content.Context;

import com.drarivel.chat.analytics.AnalyticsProviderImpl;
import com.drarivel.chat.analytics.AppsFlyerTracker;
import com.drarivel.chat.greendao.DbManager;
import com.drarivel.chat.im.ImManager;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.im.VideoCallDispatcher;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.polling.PollingScheduler;
import com.drarivel.chat.network.PeriodicManager;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.CommonConfigUtil;
import com.drarivel.chat.utils.PhoneCallMonitor;
import com.drarivel.chat.utils.SdkInitializer;
import com.drarivel.chat.utils.VersionPrefs;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.greenrobot.eventbus.Subscribe;

/**
 * The Application. The whole tree reaches the application context through the static accessors
 * below; onCreate does the start-up work nothing else runs.
 */
public class MeetCherryApp extends Application {

    /**
     * Set as the first step of onCreate; before that, getInstance returns null and getAppContext
     * throws NullPointerException.
     */
    private static MeetCherryApp sInstance;

    public static MeetCherryApp getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before every call below, because they and anything they start may reach the
        // context through getAppContext.
        sInstance = this;
        VersionPrefs.initVersionCode();
        VersionPrefs.saveVersion();
        // The database is ready before the messaging set-up further down, since MessageSender
        // reads and writes its rows through DbManager.
        DbManager.init(this);
        // Native code is off: the pipeline buffers, decodes and transcodes in Java.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
        ActivityStack.init(this);
        AnalyticsProviderImpl.init(this);
        AppsFlyerTracker.init();
        SdkInitializer.initSdk(this);
        CommonConfigUtil.scheduleConfigRefresh();
        new PhoneCallMonitor(this).listen();
        ImManager.getInstance().init();
        VideoCallDispatcher.registerCallListener();
        // Registers for Integer 3, which the splash and the login screen post after each login.
        EventBusHelper.register(this);
        // Only a session restored from an earlier run takes this branch; a fresh login gets the
        // heartbeat and polling when Integer 3 is posted.
        if (UserSession.isLoggedIn()) {
            MessageSender.connect(UserSession.getRongCloudToken());
            SeduceManager.Companion.start();
            // Calls the handler directly with the value a login posts (autoboxed to Integer), so
            // the periodic work starts without a trip through the bus.
            onEvent(3);
        }
    }

    /**
     * After a login: the online heartbeat and the status polling run for the signed-in user.
     */
    @Subscribe
    public void onEvent(Integer event) {
        // Compares the unboxed value, so any Integer 3 matches; other values on the bus, such as
        // the 1 and 2 that ImManager posts, fall through.
        if (event == 3) {
            PeriodicManager.getInstance().scheduleHeartbeat();
            PollingScheduler.schedule(this);
        }
    }
}
