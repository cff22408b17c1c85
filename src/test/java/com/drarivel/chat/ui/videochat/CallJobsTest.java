/*
 * Exercises video calls from the user's side, driving the app's screens while playing the other
 * party's app by hand. The other side's accept and invite messages go in through
 * ImJobsTest.receive, an RtcEngine joins the call's channel, and the server's startCall makes her
 * call requests. Tests open activities with open(), which builds the screen from the intent the
 * app started and pauses the one below it. close() unwinds one level in Android's order. Coins are
 * written straight into the user's server record before each call, and the Looper clock is moved
 * forward to run call timers.
 */
package com.drarivel.chat.ui.videochat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.backend.BackendServer;
import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.ImJobsTest;
import com.drarivel.chat.im.message.CustomMessage;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.baby.BabyInfoCherryActivity;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.my.VipFragment;
import com.drarivel.chat.ui.my.WalletFragment;
import com.drarivel.chat.utils.RingtonePlayer;
import com.drarivel.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import static com.drarivel.chat.im.ImJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call jobs from where a user starts them (the grid and a profile, an IM message), with the
 * backend and IM replacements and the engine stand-in. The baby's side is what her app would send:
 * IM messages through the receive path, her engine joining the call's channel, her call request to
 * the server. The user's coins are the server's, as a purchase would leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * The same server instance the app talks to, so records written here are what the app reads.
     */
    private final BackendServer server = LoopbackApp.server;
    /**
     * Rebuilt in the setup method for every test, after login, so it belongs to the new session.
     */
    private ActivityController<MainCherryActivity> main;
    /**
     * Set by openProfile and used as the screen under calls started from the profile.
     */
    private ActivityController<BabyInfoCherryActivity> profile;
    /** Every screen a test opened, closed after it. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void freshInstallWithCameraGranted() throws Exception {
        // Granting audio, camera and storage up front keeps calls from stopping at a permission
        // request. The permission test takes them back.
        shadowOf((Application) MeetCherryApp.getContext()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImJobsTest.login();
        main = Robolectric.buildActivity(MainCherryActivity.class).setup();
        opened.add(main);
    }

    @After
    public void closeScreensAndSignOut() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Screens already taken down by close() are skipped, because destroying them a second
            // time would fail.
            if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
        }
        opened.clear();
    }

    /** The activity the app started last of this class, opened over the one below as Android would. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, ActivityController<?> below) {
        // This must run before the next startActivity, because started(screen) returns the last
        // intent started for that class.
        Intent intent = started(screen);
        // Pausing the screen below first matches the order Android uses when a new activity comes
        // to the front.
        below.pause();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    private static void close(ActivityController<?> screen, ActivityController<?> below) {
        // The order is pause the top screen, resume the one below, then stop and destroy the top.
        // Dialogs the top screen posts for the screen below then show on a resumed activity.
        screen.pause();
        below.resume();
        screen.stop().destroy();
        // Runs the work posted during teardown, such as showing a dialog on the screen below.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the baby's card in the grid opens her profile. */
    private void openProfile(String nickName) {
        // Waits until the grid has an adapter with more than two cards, so the baby the test wants
        // has been loaded.
        LoopbackApp.idleUntil(() -> {
            RecyclerView grid = main.get().findViewById(R.id.baby_recycler_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 2;
        });
        RecyclerView grid = main.get().findViewById(R.id.baby_recycler_view);
        // The RecyclerView only creates child views after measure and layout. A 1080×4000 area is
        // tall enough for the loaded cards, and without it getChildCount would be 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_name);
            // Matches by prefix on the card's name text and clicks every card that matches.
            if (name != null && name.getText().toString().startsWith(nickName)) grid.getChildAt(i).performClick();
        }
        profile = open(BabyInfoCherryActivity.class, main);
    }

    private ActivityController<VideoChatCherryActivity> callFromProfile() {
        profile.get().findViewById(R.id.video_chat).performClick();
        return open(VideoChatCherryActivity.class, profile);
    }

    /** The baby's app accepts the call: its 3011 message, then its engine joins the call's channel. */
    private static void babyAccepts(String babyId, String chatId) throws Exception {
        // The accept message carries only the chatId as JSON, for example {"chatId":"abc"}.
        ImJobsTest.receive(babyId, new CustomMessage("VIDEO_CHAT", "3011", "{\"chatId\":\"" + chatId + "\"}"));
        // A separate engine created with an empty app ID and a no-op handler. Joining the chatId
        // channel with the baby's numeric ID as uid is what the call screen sees as the remote
        // side arriving.
        RtcEngine engine = RtcEngine.create(MeetCherryApp.getContext(), "", new IRtcEngineEventHandler() { });
        engine.enableVideo();
        engine.joinChannel(null, chatId, null, Integer.parseInt(babyId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The baby's app calls the user: its ch/chat/call, then its 3010 invite. */
    private String babyCalls(String babyId) {
        // startCall is called with the baby as caller and the session user as callee. The third
        // element of its result is a map holding the new chatId.
        Object[] answer = server.startCall(server.user(babyId), server.user(UserSession.getUserId()), null);
        String chatId = (String) ((Map<?, ?>) answer[2]).get("chatId");
        BackendServer.User baby = server.user(babyId);
        // The invite JSON carries the caller's ID, nickname, gender, country, chatId and age. A
        // numeric ID such as 2000002 goes in unquoted, as a JSON number.
        ImJobsTest.receive(babyId, new CustomMessage("VIDEO_CHAT", "3010", "{\"userId\":" + babyId
                + ",\"nickname\":\"" + baby.nickName + "\",\"gender\":1,\"country\":\"" + baby.country
                + "\",\"chatId\":\"" + chatId + "\",\"age\":" + baby.age + "}"));
        return chatId;
    }

    /** A call to Lina from her profile, with these coins, that she has accepted. */
    private VideoChatCherryActivity connectedCallWithLina(long coins) throws Exception {
        openProfile("Lina");
        // Coins are set after the profile opens and before the call screen starts, since the
        // call's charging reads them from the server.
        server.user(UserSession.getUserId()).coins = coins;
        VideoChatCherryActivity call = callFromProfile().get();
        // The chatId only exists after the server has answered the call request, so the other side
        // cannot accept before this point.
        LoopbackApp.idleUntil(() -> call.getViewModel().getChatId() != null);
        babyAccepts("2000001", call.getViewModel().getChatId());
        LoopbackApp.idleUntil(() -> inCall(call));
        return call;
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        // Returns the first shown dialog of that class that is still visible, or null. A null here
        // makes the caller's findViewById throw, which fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) return d;
        }
        return null;
    }

    private static boolean inCall(VideoChatCherryActivity call) {
        // A call counts as connected once the "interact" fragment is no longer hidden. The
        // fragment must exist, or this throws NullPointerException.
        return !call.getSupportFragmentManager().findFragmentByTag("interact").isHidden();
    }

    private static void assertToast(int text) {
        assertEquals(MeetCherryApp.getContext().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outgoingCallConnectsWithACountdownFromCoinsAndPrice() throws Exception {
        openProfile("Lina");
        // 100 coins at 30 a minute is 100 / 30 = 3 whole minutes, so 180 seconds of call.
        server.user(UserSession.getUserId()).coins = 100; // 3 minutes at 30 a minute
        ActivityController<VideoChatCherryActivity> screen = callFromProfile();
        VideoChatCherryActivity call = screen.get();
        LoopbackApp.idleUntil(() -> call.getViewModel().getChatId() != null);
        String chatId = call.getViewModel().getChatId();
        babyAccepts("2000001", chatId);
        LoopbackApp.idleUntil(() -> "connected".equals(server.call(chatId).state));
        assertTrue(inCall(call));
        // The large container holds one view, the remote party's video.
        assertEquals(1, ((android.view.ViewGroup) call.findViewById(R.id.flayout_large_container)).getChildCount());
        TextView countdown = call.findViewById(R.id.tv_countdown);
        assertEquals(View.GONE, countdown.getVisibility());
        // at 120 s left the countdown shows and the recharge dialog comes
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(call.getString(R.string.tv_fee_countdown, 120L), countdown.getText().toString());
        shown(RechargeDialog.class).findViewById(R.id.close_icon).performClick();
        // at zero the call ends with the recharge guide
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertTrue(call.isFinishing());
        // The guide dialog belongs to the profile screen, so the call screen is closed and the
        // profile resumed before the dialog is looked up.
        close(screen, profile);
        // its action opens the wallet from the screen it shows on, sliding in over it
        shown(RechargeGuideDialog.class).findViewById(R.id.btn_action).performClick();
        assertEquals(WalletFragment.class.getName(), started(MEContainerCherryActivity.class).getStringExtra("fragment_name"));
        // The slide-in animation is recorded on the profile activity, because that is the activity
        // that opened the wallet.
        assertEquals(R.anim.meet_page_right_enter, shadowOf(profile.get()).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void firstCallAsksForCameraAndMicrophoneAndStartsThePreviewOnceGranted() throws Exception {
        String[] needed = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The setup grant is taken back, so the call screen has to ask for the permissions.
        shadowOf((Application) MeetCherryApp.getContext()).denyPermissions(needed);
        openProfile("Lina");
        server.user(UserSession.getUserId()).coins = 100;
        VideoChatCherryActivity call = callFromProfile().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(call).getLastRequestedPermission();
        // All three permissions are requested at once, in this order. The small preview stays
        // empty until they are granted.
        assertEquals(Arrays.asList(needed), Arrays.asList(asked.requestedPermissions));
        android.view.ViewGroup preview = call.findViewById(R.id.flayout_small_container);
        assertEquals(0, preview.getChildCount());

        shadowOf((Application) MeetCherryApp.getContext()).grantPermissions(needed);
        // The result is delivered by hand. A grant result of 0 is
        // PackageManager.PERMISSION_GRANTED, so the preview view is added straight away.
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(1, preview.getChildCount());
    }

    @Test
    public void noCoinsOpensTheRechargePathAndABusyBabyIsReported() throws Exception {
        openProfile("Lina");
        // With zero coins the call fails: a toast, then the VIP page, then the call screen
        // finishes.
        server.user(UserSession.getUserId()).coins = 0;
        ActivityController<VideoChatCherryActivity> call = callFromProfile();
        ImJobsTest.advanceUntil(call.get()::isFinishing, 1);
        assertToast(R.string.call_fail_no_coin);
        assertEquals(VipFragment.class.getName(), started(MEContainerCherryActivity.class).getStringExtra("fragment_name"));
        // Both screens are unwound back to the main grid, so the second profile opens from main as
        // in openProfile.
        close(call, profile);
        close(profile, main);

        openProfile("Sofia");
        server.user(UserSession.getUserId()).coins = 100;
        ActivityController<VideoChatCherryActivity> busy = callFromProfile();
        // With coins available, Sofia's call is turned down as busy, and that is reported with its
        // own toast.
        LoopbackApp.idleUntil(busy.get()::isFinishing);
        assertToast(R.string.call_fail_peer_busy);
    }

    @Test
    public void incomingInviteRingsAcceptingConnectsAndRejectingRefuses() throws Exception {
        server.user(UserSession.getUserId()).coins = 100;
        // The baby starts the call on the server, then sends the invite that opens the incoming
        // call screen.
        String chatId = babyCalls("2000002");
        ActivityController<VideoChatCherryActivity> call = open(VideoChatCherryActivity.class, main);
        assertEquals(View.VISIBLE, call.get().findViewById(R.id.imv_call_accept).getVisibility());
        call.get().findViewById(R.id.imv_call_accept).performClick();
        LoopbackApp.idleUntil(() -> inCall(call.get()));
        // Accepting moves the server's call into the "accepted" state.
        assertEquals("accepted", server.call(chatId).state);
        close(call, main);

        String rejected = babyCalls("2000001");
        ActivityController<VideoChatCherryActivity> second = open(VideoChatCherryActivity.class, main);
        second.get().findViewById(R.id.imv_call_reject).performClick();
        LoopbackApp.idleUntil(second.get()::isFinishing);
        // Rejecting moves the server's call into the "refused" state.
        assertEquals("refused", server.call(rejected).state);

        // a ringtone stopped after one call rings again for the next (a phone's player refuses to
        // start from the stopped state)
        RingtonePlayer ringer = new RingtonePlayer(main.get());
        // The player is read from the private field "player". ASSERT makes the shadow player fail
        // on any call made in a state where a real MediaPlayer would not allow it.
        shadowOf(ReflectionHelpers.<MediaPlayer>getField(ringer, "player"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        ringer.start();
        ringer.stop();
        // A second start after stop must play again, which checks that the ringer prepares the
        // player again after stopping.
        ringer.start();
        assertTrue(ringer.isPlaying());
        ringer.release();
    }

    @Test
    public void guideCallAcceptedConnectsOnTheBabysAccept() throws Exception {
        server.user(UserSession.getUserId()).coins = 100;
        // A 5104 message, with no chatId, opens the call screen. The chatId only appears after the
        // user accepts.
        ImJobsTest.receive("2000001", new CustomMessage("VIDEO_CHAT", "5104",
                "{\"userId\":2000001,\"nickName\":\"Lina\",\"sex\":1,\"country\":\"PH\",\"age\":23}"));
        VideoChatCherryActivity call = open(VideoChatCherryActivity.class, main).get();
        call.findViewById(R.id.imv_call_accept).performClick();
        LoopbackApp.idleUntil(() -> call.getViewModel().getChatId() != null);
        babyAccepts("2000001", call.getViewModel().getChatId());
        LoopbackApp.idleUntil(() -> inCall(call));
    }

    @Test
    public void hangUpCancelsOnTheServerAndTheRatingReachesIt() throws Exception {
        openProfile("Lina");
        server.user(UserSession.getUserId()).coins = 100;
        ActivityController<VideoChatCherryActivity> call = callFromProfile();
        LoopbackApp.idleUntil(() -> call.get().getViewModel().getChatId() != null);
        String chatId = call.get().getViewModel().getChatId();
        babyAccepts("2000001", chatId);
        // Five seconds of call time pass before the hang-up, which sets the amount charged checked
        // below.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // a hang-up message without a body ends no call
        ImJobsTest.receive("2000001", new CustomMessage("VIDEO_CHAT", "3014", null));
        assertFalse(call.get().isFinishing());
        call.get().findViewById(R.id.close_btn).performClick();
        close(call, profile);
        LoopbackApp.idleUntil(() -> "ended".equals(server.call(chatId).state));
        // A call that ends after five seconds is charged exactly BackendServer.VIDEO_CHAT_PRICE.
        assertEquals(BackendServer.VIDEO_CHAT_PRICE, server.call(chatId).charged);
        // The rating dialog shows on the profile screen after the call closes. The good emoji is
        // stored on the server as "good".
        shown(EvaluateDialog.class).findViewById(R.id.imv_good_emoji).performClick();
        LoopbackApp.idleUntil(() -> "good".equals(server.call(chatId).evaluation));
    }

    @Test
    public void giftInACallLowersTheBalanceShowsItsBannerAndTooFewCoinsOpenTheWallet() throws Exception {
        // 130 coins leaves 100 after the 30-coin Kiss, and 100 is too few for the 500-coin Crown.
        VideoChatCherryActivity call = connectedCallWithLina(130);
        call.findViewById(R.id.gift_btn).performClick();
        LoopbackApp.settle(); // the box shows the balance and gifts the server gave it
        // The gift box is a DialogFragment tagged "GiftBox". Its views live in the dialog's
        // window, not in the activity.
        View box = ((DialogFragment) call.getSupportFragmentManager().findFragmentByTag("GiftBox")).getDialog().getWindow().getDecorView();
        RecyclerView gifts = box.findViewById(R.id.item_gift_box_recycler_view);
        // The gift grid also needs measure and layout before it has children, so that getChildAt
        // can reach the items at positions 1 and 3.
        gifts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        gifts.layout(0, 0, 1080, 1000);
        gifts.getChildAt(1).performClick(); // Kiss, 30 coins
        box.findViewById(R.id.fragment_gift_box_send).performClick();
        TextView balance = box.findViewById(R.id.fragment_gift_box_balance);
        // The balance label is updated after the server answers: 130 − 30 = 100, matching the
        // server record.
        LoopbackApp.idleUntil(() -> balance.getText().toString().equals("100"));
        assertEquals(100, server.user(UserSession.getUserId()).coins);
        View banner = call.findViewById(R.id.live_gift_log2);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner shows the quantity "1" and the gift name.
        assertEquals(call.getString(R.string.send_gift_text, "1", "Kiss"),
                ((TextView) banner.findViewById(R.id.gift_msg)).getText().toString());

        gifts.getChildAt(3).performClick(); // Crown, 500 coins
        box.findViewById(R.id.fragment_gift_box_send).performClick();
        LoopbackApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(call.getString(R.string.send_gift_failed_no_coin)));
        // Tapping the balance opens the wallet as a fragment tagged "wallet_dialog" inside the
        // call, and the call stays up.
        balance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(call.getSupportFragmentManager().findFragmentByTag("wallet_dialog"));
        assertFalse(call.isFinishing());
    }

    @Test
    public void chatTextInACallShowsInItsLogAlsoOnceTheSessionHasEnded() throws Exception {
        VideoChatCherryActivity call = connectedCallWithLina(100);
        RecyclerView log = call.findViewById(R.id.chat_log);
        int lines = log.getAdapter().getItemCount();
        ((TextView) call.findViewById(R.id.input_edit)).setText("hello Lina");
        call.findViewById(R.id.send_btn).performClick();
        // Sending is asynchronous while the session is live. The new line appears once the message
        // has been sent.
        LoopbackApp.idleUntil(() -> log.getAdapter().getItemCount() == lines + 1);

        // the server ended the session (the app signs out), and the user types on
        UserSession.logout();
        ((TextView) call.findViewById(R.id.input_edit)).setText("are you there?");
        call.findViewById(R.id.send_btn).performClick();
        // Checked straight after the click with no idling, so the text is added to the log even
        // without a session.
        assertEquals(lines + 2, log.getAdapter().getItemCount());
    }

    @Test
    public void freeVideoMessageRingsAndItsEndOpensTheVipPage() throws Exception {
        // The video URL points at the server's media path and goes inside the 5201 message body.
        String video = server.baseUrl() + "media/lina.mp4";
        ImJobsTest.receive("2000001", new CustomMessage("VIDEO_CHAT", "5201", "{\"userId\":2000001,\"nickName\":\"Lina\","
                + "\"sex\":\"1\",\"country\":\"PH\",\"age\":\"23\",\"videoUrl\":\"" + video + "\"}"));
        ActivityController<FakeVideoCherryActivity> fake = open(FakeVideoCherryActivity.class, main);
        fake.get().findViewById(R.id.imv_call_accept).performClick();
        // Moves the clock past the length of the media by one extra second, so playback completes
        // and the app opens the VIP page.
        ShadowLooper.idleMainLooper(LoopbackApp.MEDIA_DURATION_MS + 1000, TimeUnit.MILLISECONDS);
        assertEquals(VipFragment.class.getName(), started(MEContainerCherryActivity.class).getStringExtra("fragment_name"));
        RecyclerView chat = fake.get().findViewById(R.id.chat_log);
        // The chat log in this screen holds exactly one entry at this point.
        assertEquals(1, chat.getAdapter().getItemCount());
        fake.get().findViewById(R.id.close_btn).performClick();
        assertTrue(fake.get().isFinishing());
    }

    @Test
    public void freeVideoThatCannotBeReadEndsAsAWatchedOne() throws Exception {
        String video = server.baseUrl() + "media/gone.mp4";
        // The shadow player throws this IOException when its data source is set to this URL. An
        // unreadable video then takes the same path to the VIP page as a finished one.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MeetCherryApp.getContext(), Uri.parse(video)), new IOException("no such file"));
        ImJobsTest.receive("2000001", new CustomMessage("VIDEO_CHAT", "5201", "{\"userId\":2000001,\"nickName\":\"Lina\","
                + "\"sex\":\"1\",\"country\":\"PH\",\"age\":\"23\",\"videoUrl\":\"" + video + "\"}"));
        ActivityController<FakeVideoCherryActivity> fake = open(FakeVideoCherryActivity.class, main);
        fake.get().findViewById(R.id.imv_call_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VipFragment.class.getName(), started(MEContainerCherryActivity.class).getStringExtra("fragment_name"));
    }
}
