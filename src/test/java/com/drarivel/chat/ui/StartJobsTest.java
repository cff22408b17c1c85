/*
 * Tests the launch and account flows: the splash's automatic guest login, the login screen's
 * Facebook, Google and id/password routes, the main screen's tabs and its unread badge. launch()
 * runs the splash through its delay and returns the intent it started, which a test checks or
 * builds next. The backend replacement's down flag makes login requests fail; serverUp resets it
 * after every test, so each one starts with the server up. Started intents come from the
 * application's shadow, which hands out each one once.
 */
package com.drarivel.chat.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.ConversationCherryActivity;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.chat.ui.my.WebFragment;
import com.drarivel.video.R;
import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and account jobs, from the launcher, on the backend and IM replacements. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @After
    public void serverUp() {
        // A test that takes the server down would otherwise leave it down for the tests after it.
        LoopbackApp.server.down = false;
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls give
        // successive intents and null once none is left.
        return shadowOf((Application) MeetCherryApp.getContext()).getNextStartedActivity();
    }

    /** Starts the launcher, runs its 4 s and returns the screen it opens. */
    private static Intent launch() {
        ActivityController<SplashCherryActivity> splash = Robolectric.buildActivity(SplashCherryActivity.class).setup();
        // Runs the splash's delayed work by advancing four seconds of main-looper time.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // A one-slot array carries the result out, since the lambda can only write through an
        // effectively final variable.
        Intent[] next = new Intent[1];
        // The guest login is network work, so the looper is idled until a started intent shows up.
        LoopbackApp.idleUntil(() -> (next[0] = nextStarted()) != null);
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        return next[0];
    }

    private static String string(int id) {
        return MeetCherryApp.getContext().getString(id);
    }

    @Test
    public void firstStartLogsInAsGuestAndLaterStartsGoStraightToMain() {
        assertEquals(MainCherryActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(UserSession.isLoggedIn());
        assertEquals(string(R.string.login_suc_text), ShadowToast.getTextOfLatestToast());
        // The server now holds a record under the session's user id, so the guest exists on both
        // ends.
        assertEquals(UserSession.getUserId(), LoopbackApp.server.user(UserSession.getUserId()).userId);
        // the next start skips the login, even with the server down
        LoopbackApp.server.down = true;
        // Clearing the toasts first makes a null afterwards mean the second start showed none.
        ShadowToast.reset();
        assertEquals(MainCherryActivity.class.getName(), launch().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartWithTheServerDownOpensTheLoginScreen() {
        LoopbackApp.server.down = true;
        assertEquals(LoginCherryActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(UserSession.isLoggedIn());
        assertEquals(string(R.string.login_failed_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginScreenTriesGoogleAndTheIdPasswordDialogLogsInWithTheRightPasswordOnly() {
        launch();
        UserInfo guest = UserSession.getCurrentUser();
        // The guest's id and password are kept from before the logout for the dialog below, while
        // the login screen opens as for a signed-out user.
        UserSession.logout();
        LoginCherryActivity login = Robolectric.buildActivity(LoginCherryActivity.class).setup().get();
        // the config's Facebook app id shows its button; a tap starts Facebook's login screen for a
        // result, which signs no one in here: closed, it answers canceled
        View facebook = login.findViewById(R.id.match_button);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        ShadowActivity.IntentForResult facebookLogin = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebookLogin.intent.getComponent().getClassName());
        // Returning RESULT_CANCELED with no data plays the closed Facebook screen; the app answers
        // with the failed-login toast and stays signed out.
        shadowOf(login).receiveResult(facebookLogin.intent, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.login_failed_text), ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.isLoggedIn());
        // Advances the main looper a second so work queued by the previous step runs before the
        // next tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Google is offered, but this device has no Play services
        login.findViewById(R.id.free_message).performClick();
        assertEquals(string(R.string.meet_google_service_can_not_run), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        login.findViewById(R.id.userid_login_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText id = dialog.findViewById(R.id.input_user_id);
        EditText password = dialog.findViewById(R.id.input_password);

        dialog.findViewById(R.id.send_btn).performClick();
        // An empty form is refused at once, with no server call, so no idling is needed before the
        // check.
        assertEquals(string(R.string.meet_login_dialog_send_error_input), ShadowToast.getTextOfLatestToast());

        id.setText(guest.getUserId());
        // Appending a character guarantees a wrong password for an existing id.
        password.setText(guest.getPassword() + "x");
        dialog.findViewById(R.id.send_btn).performClick();
        // The server's answer is asynchronous, so the looper runs until the password-error toast
        // appears.
        LoopbackApp.idleUntil(() -> string(R.string.login_pass_error_failed_text).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserSession.isLoggedIn());

        password.setText(guest.getPassword());
        dialog.findViewById(R.id.send_btn).performClick();
        // With the right password the session fills in, the main screen is started and the login
        // screen finishes.
        LoopbackApp.idleUntil(UserSession::isLoggedIn);
        assertEquals(guest.getUserId(), UserSession.getUserId());
        assertEquals(MainCherryActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginScreenLinksItsTermsAndBackWithoutALoginLeavesTheApp() {
        LoginCherryActivity login = Robolectric.buildActivity(LoginCherryActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // The terms text is the last child of the layout root, the first child of the content
        // frame; a layout that moves it breaks this lookup.
        TextView policy = (TextView) root.getChildAt(root.getChildCount() - 1);
        Spanned text = (Spanned) policy.getText();
        // The first clickable span is clicked directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(policy);
        Intent page = nextStarted();
        assertEquals(MEContainerCherryActivity.class.getName(), page.getComponent().getClassName());
        // The container activity is told by its fragment_name extra to show WebFragment.
        assertEquals(WebFragment.class.getName(), page.getStringExtra("fragment_name"));
        // No one is logged in in this test, so back closes the login screen.
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void aTabShowsItsFragmentAndHidesTheOneBefore() {
        launch();
        MainCherryActivity main = Robolectric.buildActivity(MainCherryActivity.class).setup().get();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment baby = fm.findFragmentByTag("tab_baby");
        assertTrue(baby.isVisible());
        main.findViewById(R.id.llayout_tab_my).performClick();
        // The tab switch is a fragment transaction posted to the main looper, so it is run before
        // the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(fm.findFragmentByTag("tab_my").isVisible());
        // The earlier tab is hidden, not removed, so its fragment survives the switch.
        assertTrue(baby.isHidden());
        assertTrue(main.findViewById(R.id.tv_tab_my).isSelected());
        assertFalse(main.findViewById(R.id.tv_tab_baby).isSelected());
    }

    @Test
    public void mainWithoutAUserOpensLoginAndFromAChatOpensOnTheMessagesTab() {
        Intent fromChat = new Intent(MeetCherryApp.getContext(), MainCherryActivity.class)
                .putExtra(MainCherryActivity.FROM_PAGE_KEY, "ConversationActivity");
        MainCherryActivity main = Robolectric.buildActivity(MainCherryActivity.class, fromChat).setup().get();
        // With nobody logged in the main screen starts the login screen, yet still builds its
        // requested tab.
        assertEquals(LoginCherryActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab_msg").isVisible());
        // Opening on the messages tab never creates the baby tab's fragment.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tab_baby"));
    }

    @Test
    public void theBadgeCountsAReceivedMessageAndDropsOnceItIsRead() {
        launch();
        ActivityController<MainCherryActivity> controller = Robolectric.buildActivity(MainCherryActivity.class).setup();
        MainCherryActivity main = controller.get();
        TextView badge = main.findViewById(R.id.message_total_count_txt);
        // An empty badge stands for zero unread.
        String before = badge.getText().toString();
        Message message = Message.obtain("2000002", Conversation.ConversationType.PRIVATE, TextMessage.obtain("hi"));
        message.setSenderUserId("2000002");
        RongIMClient.getInstance().receiveMessage(message);
        ShadowLooper.idleMainLooper();
        // One received message adds one: an empty badge becomes "1", a "3" becomes "4".
        assertEquals(String.valueOf(before.isEmpty() ? 1 : Integer.parseInt(before) + 1), badge.getText().toString());

        // read: the user opens the chat from the messages tab, then comes back
        main.findViewById(R.id.llayout_tab_msg).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.conversation_list_rc);
        // The conversation list fills asynchronously, so its first row is waited for before the
        // tap.
        LoopbackApp.idleUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent chat = nextStarted();
        assertEquals(ConversationCherryActivity.class.getName(), chat.getComponent().getClassName());
        // Main is paused and stopped, the chat runs a full lifecycle, then main restarts and
        // resumes, the order of opening a chat and coming back.
        controller.pause().stop();
        Robolectric.buildActivity(ConversationCherryActivity.class, chat).setup().pause().stop().destroy();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        // After reading, the badge shows the earlier count, or "0" rather than empty when there
        // was none.
        assertEquals(before.isEmpty() ? "0" : before, badge.getText().toString());
    }
}
