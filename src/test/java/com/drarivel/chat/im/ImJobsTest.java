/*
 * Robolectric tests that drive the app's IM work end to end. login() runs the splash screen until
 * a session exists; the tests then advance the main looper's clock, feed in incoming messages, or
 * run a scheduled worker by hand. The helpers share state only through the app's singletons: the
 * IM client, the session, the notification manager and the application's queue of started
 * activities. Each test must therefore call login() first. await() turns the IM client's callback
 * calls into return values by idling the main looper, and startedActivities() both reads and
 * empties the started-activity queue.
 */
package com.drarivel.chat.im;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.message.CustomMessage;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.SplashCherryActivity;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;
import com.drarivel.video.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The IM jobs as the app joins them: each test logs in through the splash (guest login), which
 * connects the IM replacement, starts SeduceManager and schedules the heartbeat and polling.
 * Each test is a new phone (LoopbackApp), so a new guest with an empty IM store.
 */
@RunWith(RobolectricTestRunner.class)
public class ImJobsTest {

    /**
     * Builds and sets up the splash screen, lets 4 s of main-looper time pass, and waits for a
     * logged-in session before tearing the splash down. The closing startedActivities() empties
     * whatever the splash launched, so later checks see only screens that the test itself caused.
     */
    public static void login() {
        ActivityController<SplashCherryActivity> splash = Robolectric.buildActivity(SplashCherryActivity.class).setup();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        LoopbackApp.idleUntil(UserSession::isLoggedIn);
        splash.pause().stop().destroy();
        startedActivities();
    }

    /** Advances the clock 5 s at a time (at most the given minutes) until the condition holds. */
    public static void advanceUntil(BooleanSupplier condition, int minutes) throws InterruptedException {
        // At 12 steps of 5 s per minute, minutes = 5 allows up to 60 steps, or 300 s of simulated
        // time. The 30 ms real sleep gives background threads a chance to post back before the
        // next check.
        for (int i = 0; i < minutes * 12 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Thread.sleep(30);
        }
        // Checking once more after the loop makes the test fail when the step limit runs out,
        // instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Calls an IM client method with a callback that collects successes, idles the main looper so
     * the callback runs, and returns the first result. An error leaves the list empty, so
     * out.get(0) throws IndexOutOfBoundsException rather than returning null.
     */
    public static <T> T await(Consumer<RongIMClient.ResultCallback<T>> call) {
        List<T> out = new ArrayList<>();
        call.accept(new RongIMClient.ResultCallback<T>() {
            @Override public void onSuccess(T t) { out.add(t); }
            @Override public void onError(RongIMClient.ErrorCode e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out.get(0);
    }

    public static Conversation conversation(String targetId) {
        return await(cb -> RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, targetId, cb));
    }

    public static List<Message> history(String targetId) {
        // Fetches up to 40 private messages for the target starting from -1. The tests read the
        // list from index 0 as the messages they just caused.
        return await(cb -> RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, targetId, -1, 40, cb));
    }

    public static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent as it returns it, so the loop ends when the
        // queue is empty and an immediate second call returns an empty list.
        for (Intent i; (i = shadowOf((Application) MeetCherryApp.getContext()).getNextStartedActivity()) != null; ) {
            started.add(i);
        }
        return started;
    }

    /** The screen of that class the app started last (the others started meanwhile are dropped). */
    public static Intent started(Class<? extends Activity> screen) {
        Intent started = null;
        for (Intent i : startedActivities()) {
            // Later matches overwrite earlier ones, so the last started intent for that class
            // wins. Intents without a component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) started = i;
        }
        assertNotNull(screen.getSimpleName() + " started", started);
        return started;
    }

    public static void receive(String from, MessageContent content) {
        // The message is built as if sent by from in a private conversation with from.
        // receiveMessage then runs the app's receive listeners once the main looper is idled.
        Message message = Message.obtain(from, Conversation.ConversationType.PRIVATE, content);
        message.setSenderUserId(from);
        RongIMClient.getInstance().receiveMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seduceMessagesArriveUnreadAndTheirNotificationOpensTheChat() throws Exception {
        login();
        NotificationManager nm = (NotificationManager) MeetCherryApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 5 minutes of simulated time for the first notification posted after login.
        advanceUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // the notification's id is the baby's; all of its batch (text, image, voice, missed call) arrives unread
        String babyId = String.valueOf(nm.getActiveNotifications()[0].getId());
        // The backend replacement keeps that user's message list; its size is how many messages
        // must arrive.
        int batch = LoopbackApp.server.user(babyId).messages.size();
        // The unread count grows as each message lands, so the test waits until it reaches at
        // least the batch size.
        advanceUntil(() -> conversation(babyId).getUnreadMessageCount() >= batch, 2);
        // Only the first batch entries of the history are checked, relying on the newest messages
        // coming first.
        for (Message m : history(babyId).subList(0, batch)) {
            assertEquals(Message.MessageDirection.RECEIVE, m.getMessageDirection());
            assertFalse(m.getReceivedStatus().isRead());
        }
        // Empties earlier started activities so that get(0) below is the one launched by the
        // notification's PendingIntent.
        startedActivities();
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = startedActivities().get(0);
        assertEquals(ConversationCherryActivity.class.getName(), chat.getComponent().getClassName());
        // Running the chat screen through its whole lifecycle with the notification's intent fails
        // the test if that intent cannot open it.
        Robolectric.buildActivity(ConversationCherryActivity.class, chat).setup().pause().stop().destroy();
    }

    /** Records the app's integer events, as the screens that subscribe to them get them. */
    public static class Events {
        public final List<Integer> posted = new ArrayList<>();

        @Subscribe
        public void onEvent(Integer event) {
            posted.add(event);
        }
    }

    @Test
    public void greetingIsStoredAsSentMessage() {
        login();
        Events events = new Events();
        EventBus.getDefault().register(events);
        GreetingMessenger.companion.sendGreeting("2000004");
        // Idling lets the greeting's storage callbacks and event posts run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // the conversation list reloads (1) and the unread badge refreshes (2)
        assertTrue(events.posted.containsAll(Arrays.asList(1, 2)));
        // On a new install the greeting is the only message with that user, so index 0 is the
        // greeting.
        Message greeting = history("2000004").get(0);
        assertEquals(Message.MessageDirection.SEND, greeting.getMessageDirection());
        assertEquals(Message.SentStatus.SENT, greeting.getSentStatus());
        // The greeting text is taken from the string array, so any entry of the array is accepted.
        String[] hellos = MeetCherryApp.getContext().getResources().getStringArray(R.array.txt_hellos);
        assertTrue(Arrays.asList(hellos).contains(((TextMessage) greeting.getContent()).getContent()));
    }

    @Test
    public void callInviteStartsTheCallScreen() {
        login();
        // The chatId in the JSON payload is the value that the check below expects in the
        // key_chatid extra of the call screen.
        receive("2000001", new CustomMessage("VIDEO_CHAT", "3010",
                "{\"userId\":2000001,\"nickname\":\"Lina\",\"gender\":1,\"chatId\":\"c1\",\"age\":24}"));
        // exactly one call screen: a listener registered twice would start it twice
        int callScreens = 0;
        for (Intent i : startedActivities()) {
            if (i.getComponent().getClassName().equals(VideoChatCherryActivity.class.getName())
                    && "c1".equals(i.getStringExtra("key_chatid"))) callScreens++;
        }
        assertEquals(1, callScreens);
    }

    @Test
    public void heartbeatScheduledAtLoginReachesTheServer() throws Exception {
        login();
        // the scheduled run, as WorkManager starts it (the device's network is never validated, so WorkManager waits)
        WorkInfo work = WorkManager.getInstance(MeetCherryApp.getContext()).getWorkInfosForUniqueWork("HeartWorker").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        WorkInfo polling = WorkManager.getInstance(MeetCherryApp.getContext()).getWorkInfosForUniqueWork("PollingWorkManager").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, polling.getState());
        // The worker is built by hand with the enqueued request's id and tags, empty input data
        // and a run attempt of 0. The remaining runtime pieces are null because WorkManager never
        // starts it here.
        WorkerParameters params = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null);
        // The first tag is passed as the worker class name, which the default factory
        // instantiates. WorkManager tags every request with its worker's class name.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                MeetCherryApp.getContext(), work.getTags().iterator().next(), params);
        int before = LoopbackApp.server.user(UserSession.getUserId()).heartbeats;
        // doWork runs on the test thread and must return success. The heartbeat may reach the
        // server later, so the count is compared with the one read before the run.
        assertEquals(ListenableWorker.Result.success(), ((Worker) worker).doWork());
        LoopbackApp.idleUntil(() -> LoopbackApp.server.user(UserSession.getUserId()).heartbeats > before);
    }
}
