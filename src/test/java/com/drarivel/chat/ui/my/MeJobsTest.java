/*
 * Drives the My tab and the pages it opens the way a user taps through them, then checks both the
 * screens and the server's user record. Each test signs in through meTab, which sets coins and VIP
 * on the server record before the main screen loads the balance. openPage then follows each tap by
 * building the page host from the intent the tap started, because the test runner records started
 * activities but never launches them. Every controller goes into opened, and closeScreens tears
 * them down after the test. The field me is the same server record the app reads, so a test can
 * change it mid-test and read back what the app wrote.
 */
package com.drarivel.chat.ui.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivel.backend.BackendServer;
import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.ImJobsTest;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.video.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Me jobs as a user runs them: guest login through the splash, the main screen's My tab, then
 * each page the tab opens in MEContainerCherryActivity, against the backend replacement. Coins and
 * VIP come from the server's own state. Each test is a new phone, so a new guest.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /**
     * The main screen of the current test, kept so a test can pause and resume it to make the My
     * tab reload.
     */
    private ActivityController<MainCherryActivity> main;
    /** Every screen a test opened, closed after it so the next test's top activity is its own. */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The signed-in guest's record on the server. Tests write coins and vipExpiry into it and read
     * nickName, authKey and avatar back from it.
     */
    private BackendServer.User me;

    @After
    public void closeScreens() {
        // Walks from the end so the last screen opened is torn down first, the way a back stack
        // unwinds. remove(i) also empties the list for the next test.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.remove(i).pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs every task already posted to the main looper without moving the clock, so click
        // handlers and posted UI updates finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The guest's server record, given these coins and no VIP, then the My tab with the balance loaded. */
    private MainCherryActivity meTab(long coins) {
        ImJobsTest.login();
        // The record has to be changed before MainCherryActivity is built, or the first balance
        // request would return the server's default values.
        me = LoopbackApp.server.user(UserSession.getUserId());
        me.coins = coins;
        me.vipExpiry = 0;
        main = Robolectric.buildActivity(MainCherryActivity.class).setup();
        opened.add(main);
        main.get().findViewById(R.id.llayout_tab_my).performClick();
        // The balance loads asynchronously, so this waits for a non-null value equal to the coins
        // just set. The null check comes first because getValue() is null until the first answer
        // arrives.
        LoopbackApp.idleUntil(() -> UserBalanceManager.getInstance().getBalance().getValue() != null
                && UserBalanceManager.getInstance().getBalance().getValue().getCoin() == coins);
        idle();
        return main.get();
    }

    /** Clicks the view and opens the page the click started in the page host. */
    private MEContainerCherryActivity openPage(Activity from, int viewId) {
        // The click only records a started intent, which ImJobsTest.started returns for the host
        // class below.
        from.findViewById(viewId).performClick();
        idle();
        ActivityController<MEContainerCherryActivity> host = Robolectric.buildActivity(MEContainerCherryActivity.class,
                ImJobsTest.started(MEContainerCherryActivity.class)).setup();
        // Kept in opened so closeScreens destroys the host after the test, even when a page opens
        // another page.
        opened.add(host);
        idle();
        return host.get();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsSessionUserCoinsAndVipState() {
        MainCherryActivity a = meTab(120);
        assertEquals(UserSession.getCurrentUser().getNickName(), text(a, R.id.user_name));
        // The ID line shows the user ID with an "ID " prefix, for example "ID 12345".
        assertEquals("ID " + UserSession.getUserId(), text(a, R.id.user_id));
        assertEquals("120", text(a, R.id.coin_number));
        assertEquals(a.getString(R.string.meet_my_cell_vip), text(a, R.id.tv_wallet_tip));
        assertFalse(a.findViewById(R.id.vip_tip_icon).isShown());

        // Tapping the ID opens a dialog, and its copy button puts the bare user ID, without the
        // prefix, on the clipboard.
        a.findViewById(R.id.user_id).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.user_id_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(UserSession.getUserId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.meet_copy_user_info_tip_message), ShadowToast.getTextOfLatestToast());

        // No Google or Facebook account is bound: the sign-in entrance opens the login screen.
        a.findViewById(R.id.sign_in_entrance).performClick();
        assertEquals(LoginCherryActivity.class.getName(), ImJobsTest.startedActivities().get(0).getComponent().getClassName());
        // A page opens in the host with its transition.
        openPage(a, R.id.setting);
        // The enter animation is recorded on the tab's activity, because that activity called
        // startActivity for the page.
        assertEquals(R.anim.meet_page_right_enter, shadowOf(a).getPendingTransitionEnterAnimationResourceId());

        // 86_400_000 ms is one day, so VIP runs until this time tomorrow. The app only sees it
        // after refreshBalance fetches the record again.
        me.vipExpiry = System.currentTimeMillis() + 86_400_000L;
        UserBalanceManager.getInstance().refreshBalance();
        LoopbackApp.idleUntil(UserSession::isVipActive);
        idle();
        assertTrue(a.findViewById(R.id.vip_tip_icon).isShown());
        assertEquals(a.getString(R.string.meet_get_coins), text(a, R.id.tv_wallet_tip));
    }

    @Test
    public void nicknameOutsideTheRuleIsRefusedAndAGoodOneSavedAndShown() {
        MainCherryActivity a = meTab(0);
        // The nickname editor is two taps deep: user_name opens the profile page, and its nickname
        // row opens the editor in a second host.
        MEContainerCherryActivity nickPage = openPage(openPage(a, R.id.user_name), R.id.nickname);
        EditText input = nickPage.findViewById(R.id.input_user_name);
        String before = me.nickName;
        // A two-character name is refused on the device. The server's nickName staying at its old
        // value shows that no request was sent.
        input.setText("ab");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(a.getString(R.string.meet_edit_nick_name_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, me.nickName);

        // A suffix from nanoTime, such as "Star4821", makes the saved name differ from the guest's
        // generated one, so the equality checks below prove a real save.
        String nick = "Star" + System.nanoTime() % 10000;
        input.setText(nick);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A good name closes the editor page once the server has answered, so isFinishing marks
        // the end of the round trip.
        LoopbackApp.idleUntil(nickPage::isFinishing);
        assertEquals(a.getString(R.string.meet_change_nickname_suc_text), ShadowToast.getTextOfLatestToast());
        assertEquals(nick, me.nickName);
        assertEquals(nick, UserSession.getCurrentUser().getNickName());
        // Pausing and resuming the main screen makes the My tab show the session's new name.
        main.pause().resume();
        assertEquals(nick, text(a, R.id.user_name));
    }

    @Test
    public void timeWindowRefusesABadTimeAndSavesAGoodOne() {
        // time_switch opens a dialog with hour and minute fields. OK either keeps it open with an
        // error toast or saves the window and closes it.
        MEContainerCherryActivity settings = openPage(meTab(0), R.id.setting);
        settings.findViewById(R.id.time_switch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty field, and an hour past the clock, are no time.
        for (String startHour : new String[]{"", "25"}) {
            // The toast is reset on each pass, so the second assertion cannot pass on the toast
            // from the first.
            ShadowToast.reset();
            ((TextView) dialog.findViewById(R.id.start_hour)).setText(startHour);
            dialog.findViewById(R.id.btn_ok).performClick();
            assertEquals(settings.getString(R.string.meet_set_order_time_input_error_text), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertFalse(UserSession.isTimeDurationEnabled());
        }

        // A window from the last hour to the next one holds the present time.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        ((TextView) dialog.findViewById(R.id.start_hour)).setText(String.valueOf((hour + 23) % 24));
        ((TextView) dialog.findViewById(R.id.end_hour)).setText(String.valueOf((hour + 1) % 24));
        ((TextView) dialog.findViewById(R.id.end_minute)).setText("30");
        // At hour 14 the window is 13:00 to 15:30. At hour 0 it is 23:00 to 01:30, which crosses
        // midnight because of the modulo 24.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(UserSession.isTimeDurationEnabled());
        assertEquals(30, UserSession.getOrderTimeEndMinute());
        // The settings row shows the end minute after " : ", so a 30-minute end reads "... : 30".
        assertTrue(text(settings, R.id.time_duration).endsWith(" : 30"));
        assertFalse(UserSession.isOutsideOrderTime());
    }

    @Test
    public void aPageTheAppDoesNotHoldClosesItsHostQuietly() {
        // The fragment_name extra names the class the host is asked to show. A name the app has no
        // class for makes the host finish during onCreate.
        Intent page = new Intent(MeetCherryApp.getContext(), MEContainerCherryActivity.class)
                .putExtra("fragment_name", "com.drarivel.chat.ui.my.RetiredFragment");
        // Only create() is run, because the host finishes before it would resume. The controller
        // is destroyed right here rather than going into opened.
        ActivityController<MEContainerCherryActivity> host = Robolectric.buildActivity(MEContainerCherryActivity.class, page).create();
        assertTrue(host.get().isFinishing());
        host.destroy();
    }

    @Test
    public void signOutReachesTheServerClearsTheSessionAndOpensLogin() {
        MEContainerCherryActivity settings = openPage(meTab(50), R.id.setting);
        String userId = UserSession.getUserId();
        // With coins on the account, the sign-out button first shows a confirm dialog that repeats
        // the user ID.
        settings.findViewById(R.id.userid_login_button).performClick();
        // A coin holder confirms first, seeing the ID and password.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.user_id)).getText().toString().endsWith(userId));
        confirm.findViewById(R.id.btn_ok).performClick();
        // Sign-out is asynchronous. A null current user marks the point where the session has been
        // cleared locally.
        LoopbackApp.idleUntil(() -> UserSession.getCurrentUser() == null);
        idle();
        // The server record's authKey is null only if the sign-out request reached the server.
        assertNull(me.authKey);
        assertEquals(settings.getString(R.string.meet_sign_out_success), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginCherryActivity.class.getName(), ImJobsTest.startedActivities().get(0).getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackWithABadEmailIsRefusedAndAGoodOneReachesTheServer() throws Exception {
        MEContainerCherryActivity page = openPage(meTab(0), R.id.feedback);
        // Only entries added from this index onward count, because the server's feedback list is
        // shared across tests.
        int sent = LoopbackApp.server.feedback.size();
        ((TextView) page.findViewById(R.id.input_content)).setText("The video froze.");
        ((TextView) page.findViewById(R.id.input_email)).setText("me@mail");
        page.findViewById(R.id.send_btn).performClick();
        assertEquals(page.getString(R.string.meet_email_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, LoopbackApp.server.feedback.size());

        ((TextView) page.findViewById(R.id.input_email)).setText("me@mail.com");
        page.findViewById(R.id.send_btn).performClick();
        LoopbackApp.idleUntil(() -> text(page, R.id.input_content).isEmpty());
        // Each entry is stored as {userId, email, content}, in the order the three assertions
        // below read them.
        String[] feedback = LoopbackApp.server.feedback.get(sent);
        assertEquals(UserSession.getUserId(), feedback[0]);
        assertEquals("me@mail.com", feedback[1]);
        assertEquals("The video froze.", feedback[2]);
        assertEquals(page.getString(R.string.meet_feed_back_fragment_show_text), ShadowToast.getTextOfLatestToast());

        // Once the session has ended on the server, it refuses the next one: no thanks, the text stays.
        RetrofitClient.createService(UserApi.class).signOut().execute();
        ShadowToast.reset();
        ((TextView) page.findViewById(R.id.input_content)).setText("Still frozen.");
        ((TextView) page.findViewById(R.id.input_email)).setText("me@mail.com");
        page.findViewById(R.id.send_btn).performClick();
        LoopbackApp.settle();
        assertEquals("Still frozen.", text(page, R.id.input_content));
        assertNotEquals(page.getString(R.string.meet_feed_back_fragment_show_text), ShadowToast.getTextOfLatestToast());
        // The list grew only by the first message, so the server did not record the second one.
        assertEquals(sent + 1, LoopbackApp.server.feedback.size());
    }

    @Test
    public void avatarUploadEndsInTheFailureMessageWithTheSessionUnchanged() throws Exception {
        // The avatar flow runs from the album choice through the gallery result and the crop
        // result to an upload. The test plays the gallery and the crop apps itself.
        MEContainerCherryActivity edit = openPage(meTab(0), R.id.profile_image);
        String avatar = UserSession.getCurrentUser().getAvatar();
        String stored = me.avatar;
        edit.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_album).performClick();
        // The gallery answers with a picture, the crop app writes its square where the app asked.
        IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        // The gallery's answer is a 300×300 PNG written to the page's cache directory and returned
        // as a file URI.
        File picture = new File(edit.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop intent carries, in EXTRA_OUTPUT, the file the app will read. The test writes a
        // 150×150 JPEG cut from the same bitmap to that path.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(bitmap, 0, 0, 150, 150).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowToast.reset();
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The upload answers with a toast. Waiting until any toast appears, after the reset above,
        // catches the first one.
        LoopbackApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(edit.getString(R.string.meet_upload_header_image_error), ShadowToast.getTextOfLatestToast());
        // Neither the session's avatar nor the server's changes, and the edit page stays open
        // after the failure.
        assertEquals(avatar, UserSession.getCurrentUser().getAvatar());
        assertEquals(stored, me.avatar);
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aboutPageOpensThePolicyPage() {
        // The about page sits under settings, so this opens two hosts in a row.
        MEContainerCherryActivity about = openPage(openPage(meTab(0), R.id.setting), R.id.about);
        assertNotEquals("", text(about, R.id.tv_version));
        MEContainerCherryActivity web = openPage(about, R.id.tv_policy);
        assertEquals(about.getString(R.string.meet_privacy_policy), text(web, R.id.tv_title));
        // The policy page puts its WebView in as the first child of its container.
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.container)).getChildAt(0);
        assertEquals("https://legal.example/app/privacy-policy.html", shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.iv_back).performClick();
        assertTrue(web.isFinishing());
    }
}
