/*
 * End-to-end chat tests driven through the real screens. Each test logs in with ImJobsTest.login,
 * builds MainCherryActivity, switches to the messages tab and then taps through rows, dialogs and
 * the chat screen. Incoming IM traffic is injected with ImJobsTest.receive, and server state such
 * as VIP expiry and coins is edited on LoopbackApp.server's user record. Results are read back
 * from views, the IM store and the server. main and chat hold the open screens so close can tear
 * them down, and helpers idle the paused main looper after each action because it runs nothing on
 * its own.
 */
package com.drarivel.chat.im;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarivel.backend.BackendServer;
import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.im.adapter.ChatMessageAdapter;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.events.ImageSize;
import com.drarivel.chat.im.events.ImageSizer;
import com.drarivel.chat.im.message.ImCustomMessage;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.ui.baby.BabyInfoCherryActivity;
import com.drarivel.chat.ui.gift.GiftBoxData;
import com.drarivel.chat.ui.my.VipFragment;
import com.drarivel.chat.ui.my.WalletFragment;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs as a user runs them: each test logs in through the splash, opens the main screen's
 * messages tab and goes on from there, a new guest on a new phone each time.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Server user ids of the seeded chat partners. Tests find their rows by the nick names the
     * server gives these ids.
     */
    private static final String LINA = "2000001", MAYA = "2000002", SOFIA = "2000003", MEI = "2000005";
    /**
     * Null until a test opens the screen; close skips screens that are still null.
     */
    private ActivityController<MainCherryActivity> main;
    private ActivityController<ConversationCherryActivity> chat;

    /**
     * Runs after LoopbackApp.onCreate has made a new install, so this login belongs to this test
     * alone.
     */
    @Before
    public void login() throws Exception {
        ImJobsTest.login();
        // the seduce scheduler's own messages would change the counts these tests read
        SeduceManager.Companion.reset();
    }

    @After
    public void close() {
        // The chat screen is torn down before main, the reverse of the order they were opened in.
        for (ActivityController<?> screen : Arrays.asList(chat, main)) {
            // Driving the full lifecycle lets each screen run its own pause, stop and destroy
            // callbacks before the next test.
            if (screen != null) screen.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs only tasks already due. Delayed posts, and answers still on network threads, are
        // left for idleUntil or settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's server record, where a purchase leaves VIP and coins. */
    private static BackendServer.User me() {
        // Looked up by the session's id, so it follows whichever guest this test logged in as.
        // Fields written on it change what the server answers next.
        return LoopbackApp.server.user(UserSession.getUserId());
    }

    /** The main screen on its messages tab; it reads the user's VIP state from the server as it starts. */
    private void messagesTab() {
        // setup takes the activity to resumed and visible, so the tab views exist to be clicked.
        main = Robolectric.buildActivity(MainCherryActivity.class).setup();
        main.get().findViewById(R.id.llayout_tab_msg).performClick();
        idle();
    }

    private List<String> titles(int listId, int titleId) {
        RecyclerView list = main.get().findViewById(listId);
        List<String> titles = new ArrayList<>();
        // Reads only the attached children, so the list holds the rows currently laid out, in
        // child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private List<String> chats() {
        return titles(R.id.conversation_list_rc, R.id.chat_item_title);
    }

    private View row(String name) {
        // Waits because the list fills asynchronously; the title's index then picks the same child
        // view.
        LoopbackApp.idleUntil(() -> chats().contains(name));
        return ((RecyclerView) main.get().findViewById(R.id.conversation_list_rc)).getChildAt(chats().indexOf(name));
    }

    private String unread(String name) {
        TextView count = row(name).findViewById(R.id.chat_item_count);
        // A hidden count reads as "", which these tests treat as no unread messages.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private void longPress(String name, int menuItem) {
        row(name).performLongClick();
        // The long-press menu is taken as the latest dialog, and the given item in it is tapped.
        ShadowDialog.getLatestDialog().findViewById(menuItem).performClick();
        idle();
    }

    private int badge(int id) {
        TextView badge = main.get().findViewById(id);
        // A hidden badge counts as 0, so badge arithmetic works whether or not the badge shows.
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
    }

    private void openChat(String name) {
        row(name).performClick();
        // The row's click only records an intent. The chat screen is built from the first started
        // intent, so it receives the conversation extras.
        chat = Robolectric.buildActivity(ConversationCherryActivity.class, ImJobsTest.startedActivities().get(0)).setup();
        idle();
    }

    private List<Message> bubbles() {
        // Reads the adapter's data rather than views, so bubbles that are off screen also count.
        return ((ChatMessageAdapter) ((RecyclerView) chat.get().findViewById(R.id.rv_chat_list)).getAdapter()).getData();
    }

    private Message lastBubble() {
        return bubbles().get(bubbles().size() - 1);
    }

    private View lastBubbleView() {
        RecyclerView list = chat.get().findViewById(R.id.rv_chat_list);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this needs the last bubble on screen.
        return list.findViewHolderForAdapterPosition(bubbles().size() - 1).itemView;
    }

    private void send(String text) {
        ((EditText) chat.get().findViewById(R.id.conversation_edt)).setText(text);
        chat.get().findViewById(R.id.conversation_send).performClick();
        // Idles so the send's main-thread callbacks run before the test reads the bubbles.
        idle();
    }

    private static String text(Message message) {
        return ((TextMessage) message.getContent()).getContent();
    }

    private static String fragmentOf(Intent intent) {
        return intent.getStringExtra("fragment_name");
    }

    /** A VIP user with the given coins, as a purchase leaves them on the server; the main screen reads them back. */
    private void vipUserWithCoins(long coins) {
        // 86,400,000 ms is one day, so the user stays VIP for a day from now.
        me().vipExpiry = System.currentTimeMillis() + 86_400_000L;
        me().coins = coins;
        messagesTab();
        // Waits for the main screen's read of the server to mark the session VIP before any chat
        // opens.
        LoopbackApp.idleUntil(UserSession::isVipActive);
    }

    @Test
    public void conversationListCountsUnreadPinsFirstAndDeletes() throws Exception {
        ImJobsTest.receive(SOFIA, TextMessage.obtain("Hi, I'm Sofia"));
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); // the greeting comes a moment later
        // The app sends this greeting itself, so that conversation has nothing unread.
        GreetingMessenger.companion.sendGreeting(MEI);
        messagesTab();
        // The row's unread text must equal the IM store's count for that conversation.
        assertEquals(String.valueOf(ImJobsTest.conversation(SOFIA).getUnreadMessageCount()), unread("Sofia"));
        assertEquals("", unread("Mei"));
        // Checked before pinning, so the later move to index 0 can only come from the pin.
        assertTrue(chats().indexOf("Mei") < chats().indexOf("Sofia"));

        longPress("Sofia", R.id.dialog_top);
        // idleUntil waits for the list to be reordered with the pinned row first.
        LoopbackApp.idleUntil(() -> chats().get(0).equals("Sofia"));

        // The total badge and this row's unread count are read first so the delete can be checked
        // by subtraction. For example, a badge of 3 with 1 unread here must drop to 2.
        int badge = badge(R.id.message_total_count_txt);
        int sofiasUnread = Integer.parseInt(unread("Sofia"));
        longPress("Sofia", R.id.dialog_delete);
        assertFalse(chats().contains("Sofia"));
        assertEquals(badge - sofiasUnread, badge(R.id.message_total_count_txt));
        // the statuses' refresh keeps her out
        EventBusHelper.postInteger(5);
        // settle waits for the refresh's network calls to answer, so a row they brought back would
        // show up before the check.
        LoopbackApp.settle();
        assertFalse(chats().contains("Sofia"));

        // the conversations left are gone from the store: the next reload shows the empty view
        for (Conversation c : ImJobsTest.<List<Conversation>>await(cb -> RongIMClient.getInstance().getConversationList(cb))) {
            // Removes every remaining conversation from the IM store, leaving the list nothing to
            // load.
            RongIMClient.getInstance().removeConversation(c.getConversationType(), c.getTargetId(), null);
        }
        EventBusHelper.postInteger(1);
        idle();
        assertTrue(chats().isEmpty());
        // The empty view replaces the list when no conversations are left.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.chat_empty_view).getVisibility());
    }

    @Test
    public void imageBubbleFitsAWideSmallPictureIntoTheGalleryBox() {
        // Bounds of the gallery box, converted from dp to pixels for this density.
        int min = DisplayUtils.dpToPx(75), max = DisplayUtils.dpToPx(200);
        // The input is 150 dp wide and 37.5 dp high, a 4:1 picture below the minimum height. The
        // expected box is the full 200 dp width by the 75 dp minimum height.
        ImageSize size = ImageSizer.computeImageSize(max * 3 / 4, min / 2);
        assertEquals(min, size.getHeight());
        assertEquals(max, size.getWidth());
    }

    @Test
    public void whoLikesMeListsTheServersLikersAndClearsItsBadgeOnceSeen() {
        ImJobsTest.receive(LINA, TextMessage.obtain("Hi"));
        messagesTab();
        // her avatar opens her profile, where a like opens the user's who-likes-me list
        row("Lina").findViewById(R.id.chat_item_header_click).performClick();
        // main is paused while the profile is in front, as it would be with another activity above
        // it.
        main.pause();
        ActivityController<BabyInfoCherryActivity> profile =
                Robolectric.buildActivity(BabyInfoCherryActivity.class, ImJobsTest.startedActivities().get(0)).setup();
        // Waits until the profile has loaded its like count from the server before the like is
        // tapped.
        LoopbackApp.idleUntil(() -> ((TextView) profile.get().findViewById(R.id.tvLikeCount)).length() > 0);
        profile.get().findViewById(R.id.iv_zan).performClick();
        profile.pause().stop().destroy();
        // Resuming main returns to the list, as a back press from the profile would.
        main.resume();

        List<String> likers = new ArrayList<>();
        // The expected likers are built from the server's seeded users 2000001 to 2000005, in id
        // order, as "name, age".
        for (int id = 2000001; id <= 2000005; id++) {
            BackendServer.User baby = LoopbackApp.server.user(String.valueOf(id));
            if (baby.likesNewUsers) likers.add(baby.nickName + ", " + baby.age);
        }
        // The like badge must reach the number of likers before the list is opened.
        LoopbackApp.idleUntil(() -> badge(R.id.like_me_count_txt) == likers.size());
        int badge = badge(R.id.message_total_count_txt);

        main.get().findViewById(R.id.common_toolbar_title_wholike).performClick();
        idle();
        // Titles are compared in order, so the list must show the likers in the same id order.
        LoopbackApp.idleUntil(() -> titles(R.id.wholike_list_rc, R.id.like_name).equals(likers));
        assertEquals(0, badge(R.id.like_me_count_txt));
        // Seeing the list clears its badge, and the total drops by the same amount; for example, 5
        // with 2 likers leaves 3.
        assertEquals(badge - likers.size(), badge(R.id.message_total_count_txt));
    }

    @Test
    public void chatShowsHistoryNewestLastAndLoadsAnOlderPageOnPull() {
        // 45 messages is more than the first page holds.
        for (int i = 0; i < 45; i++) {
            ImJobsTest.receive(MAYA, TextMessage.obtain("message " + i));
        }
        messagesTab();
        openChat("Maya");
        LoopbackApp.idleUntil(() -> "Maya".equals(((TextView) chat.get().findViewById(R.id.common_toolbar_title)).getText().toString()));
        // 40 bubbles, running from message 5 to message 44, mean the first page is the newest 40
        // in time order.
        assertEquals(40, bubbles().size());
        assertEquals("message 5", text(bubbles().get(0)));
        assertEquals("message 44", text(lastBubble()));
        // Opening the chat marks the conversation read in the IM store.
        assertEquals(0, ImJobsTest.conversation(MAYA).getUnreadMessageCount());

        // onRefresh is the pull handler. It prepends the older page to the bubbles.
        chat.get().onRefresh();
        idle();
        // Message 0 sits 45 from the end, so the last 45 bubbles are the whole history in order.
        assertEquals("message 0", text(bubbles().get(bubbles().size() - 45)));
    }

    @Test
    public void textSendsForVipUsersOnlyOthersGetTheVipPage() {
        // An expiry of 0 lies in the past, so the user starts without VIP.
        me().vipExpiry = 0;
        ImJobsTest.receive(LINA, TextMessage.obtain("Hi"));
        messagesTab();
        openChat("Lina");
        // Without VIP, the text input row is hidden.
        assertEquals(View.GONE, chat.get().findViewById(R.id.layout_edit).getVisibility());
        chat.get().findViewById(R.id.reply_and_ask_btn).performClick();
        // The tap opens a host activity whose fragment_name extra names VipFragment.
        assertEquals(VipFragment.class.getName(), fragmentOf(ImJobsTest.startedActivities().get(0)));

        // the purchase leaves the user VIP on the server; the VIP page reads it back, and the chat resumes
        me().vipExpiry = System.currentTimeMillis() + 86_400_000L;
        // refreshBalance reads the server's new expiry into the session.
        UserBalanceManager.getInstance().refreshBalance();
        LoopbackApp.idleUntil(UserSession::isVipActive);
        // Pause and resume let the chat screen read the VIP state again.
        chat.pause().resume();
        int shown = bubbles().size();
        // Empty text must not add a bubble.
        send("");
        assertEquals(shown, bubbles().size());
        send("hello Lina");
        assertEquals("hello Lina", text(lastBubble()));
        assertEquals(Message.SentStatus.SENT, lastBubble().getSentStatus());
        // A successful send also clears the input field.
        assertEquals("", ((EditText) chat.get().findViewById(R.id.conversation_edt)).getText().toString());
    }

    @Test
    public void failedSendIsMarkedAndResentOnATap() {
        ImJobsTest.receive(LINA, TextMessage.obtain("Hi"));
        vipUserWithCoins(0);
        openChat("Lina");
        // With IM disconnected, the next send fails.
        RongIMClient.getInstance().disconnect();
        send("are you there");
        // The fail marker is looked up on the last bubble's view, which must be on screen.
        View fail = lastBubbleView().findViewById(R.id.chat_item_fail);
        assertEquals(View.VISIBLE, fail.getVisibility());
        assertEquals(Message.SentStatus.FAILED, lastBubble().getSentStatus());

        int shown = bubbles().size();
        // Reconnects with the session's IM token before the retry tap.
        MessageSender.connect(UserSession.getRongCloudToken());
        fail.performClick();
        idle();
        // The retry updates the failed bubble instead of adding a new one.
        assertEquals(shown, bubbles().size());
        assertEquals(Message.SentStatus.SENT, lastBubble().getSentStatus());
        assertEquals(View.GONE, lastBubbleView().findViewById(R.id.chat_item_fail).getVisibility());
        // History index 0 is the newest stored message and has the resent bubble's id, and index 1
        // is still the earlier "Hi". The retry therefore stored no duplicate.
        Message stored = ImJobsTest.history(LINA).get(0);
        assertEquals(lastBubble().getMessageId(), stored.getMessageId());
        assertEquals(Message.SentStatus.SENT, stored.getSentStatus());
        assertEquals("Hi", text(ImJobsTest.history(LINA).get(1)));
    }

    @Test
    public void giftFromThePanelLowersTheBalanceAndWithTooFewCoinsOpensTheWallet() {
        ImJobsTest.receive(LINA, TextMessage.obtain("Hi"));
        // The user starts with 35 coins on the server, and the main screen reads them back.
        vipUserWithCoins(35);
        // Gift data loads asynchronously, so the panel is opened only once it has entries.
        LoopbackApp.idleUntil(() -> !GiftBoxData.isEmpty());
        openChat("Lina");
        chat.get().findViewById(R.id.conversation_gift).performClick();
        idle();
        ViewPager pages = chat.get().findViewById(R.id.vp_gift);
        // The second cell on the first gift page.
        View kiss = ((RecyclerView) pages.getChildAt(0)).getChildAt(1);
        int shown = bubbles().size();
        kiss.performClick();
        LoopbackApp.idleUntil(() -> bubbles().size() == shown + 1);
        assertEquals("GIFT", ((ImCustomMessage) lastBubble().getContent()).getDomain());
        // 35 coins less this gift leaves 5 on both the server and the session, so the gift costs
        // 30.
        assertEquals(5, me().coins);
        assertEquals(5, UserSession.getBalance());

        // A second tap with 5 coins cannot pay for another gift of 30.
        kiss.performClick();
        // peekNextStartedActivity leaves the intent queued, so startedActivities can still read
        // it.
        LoopbackApp.idleUntil(() -> shadowOf(chat.get().getApplication()).peekNextStartedActivity() != null);
        assertEquals(WalletFragment.class.getName(), fragmentOf(ImJobsTest.startedActivities().get(0)));
        assertEquals(5, me().coins);
        // Coins and bubbles stay as they were after the first gift, so nothing was sent.
        assertEquals(shown + 1, bubbles().size());
    }
}
