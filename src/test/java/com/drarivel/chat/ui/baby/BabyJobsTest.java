/*
 * Tests the baby tab's three pages, a baby's profile and media, the video feed and the first-start
 * greeting dialog, by driving the real main screen after ImJobsTest.login. mainScreen builds that
 * screen into the main field and waits until the grid shows a known baby; the helpers then reach
 * lists, rows and feed pages by fragment tag and view id. closeScreens destroys the screen after
 * every test, so each test must open it first. Lists fill from the backend asynchronously, so
 * every wait goes through LoopbackApp.idleUntil, and rows are found among the views a list has
 * laid out, not among its adapter items.
 */
package com.drarivel.chat.ui.baby;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.drarivel.backend.BackendServer;
import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.im.ImJobsTest;
import com.drarivel.chat.module.sayhi.SayHiDialog;
import com.drarivel.chat.network.BackendTest;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.my.VipFragment;
import com.drarivel.chat.ui.videochat.PeerInfo;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;
import com.drarivel.chat.ui.widget.video.VideoTextureController;
import com.drarivel.video.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import uk.co.senab.photoview.PhotoView;

import static com.drarivel.chat.im.ImJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The baby jobs as a user reaches them: splash, guest login, then the main screen's baby tab and
 * feed, with the backend replacement behind them. The server and its babies outlive a test, so
 * checks on their state are relative. A tall screen shows all rows of a list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class BabyJobsTest {

    /**
     * Set by mainScreen and replaced in the say-hi test; closeScreens destroys whichever
     * controller it holds last.
     */
    private ActivityController<MainCherryActivity> main;

    @After
    public void closeScreens() {
        main.pause().stop().destroy();
    }

    /** The main screen after the splash's guest login, its baby grid loaded. */
    private MainCherryActivity mainScreen() {
        ImJobsTest.login();
        // visible() attaches the window, so the lists lay out rows that row() can find.
        main = Robolectric.buildActivity(MainCherryActivity.class).setup().visible();
        // Waits both for the page fragment and for a known baby in it, since the page and its data
        // arrive at different times.
        LoopbackApp.idleUntil(() -> list(0) != null && row(list(0), R.id.tv_name, "Maya") != null);
        return main.get();
    }

    /** The list of the baby tab's page: 0 babies, 1 nearby, 2 called. */
    private RecyclerView list(int page) {
        Fragment tab = main.get().getSupportFragmentManager().findFragmentByTag("tab_baby");
        // The pager's adapter tags its pages "f" plus the item id; a page not yet created gives
        // null.
        Fragment fragment = tab.getChildFragmentManager().findFragmentByTag("f" + page);
        // The nearby page has its own list id; the other two pages share one.
        return fragment == null ? null : fragment.getView().findViewById(page == 1 ? R.id.mNearbyRecyclerView : R.id.baby_recycler_view);
    }

    /** The shown row of a list whose name view starts with the given text. */
    private static View row(RecyclerView list, int nameId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are searched, so a row off screen is not found; rows without
            // that name view are skipped.
            TextView text = list.getChildAt(i).findViewById(nameId);
            // A prefix match lets a caller pass just the name or the whole "name, age" text.
            if (text != null && text.getText().toString().startsWith(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Maya's profile, opened from her card in the grid. */
    private BabyInfoCherryActivity mayasProfile() {
        mainScreen();
        ImJobsTest.startedActivities();
        row(list(0), R.id.tv_name, "Maya").performClick();
        BabyInfoCherryActivity profile = Robolectric.buildActivity(BabyInfoCherryActivity.class,
                started(BabyInfoCherryActivity.class)).setup().visible().get();
        // The media strip is ready once its three items are laid out.
        LoopbackApp.idleUntil(() -> ((RecyclerView) profile.findViewById(R.id.myShowList)).getChildCount() == 3);
        return profile;
    }

    /** Taps the phone icon of a baby's card twice: a greeting, then (its icon now the video one) a call. */
    private void greetThenCall(String name) {
        row(list(0), R.id.tv_name, name).findViewById(R.id.phone_btn).performClick();
        // ConstantState of the video mipmap is compared by identity to tell when the card's icon
        // has switched to it.
        Drawable.ConstantState video = main.get().getDrawable(R.mipmap.ic_video).getConstantState();
        // The row is looked up again on every check, since the list may rebind it after the
        // greeting.
        LoopbackApp.idleUntil(() -> ((ImageView) row(list(0), R.id.tv_name, name).findViewById(R.id.phone_btn))
                .getDrawable().getConstantState() == video);
        ImJobsTest.startedActivities();
        row(list(0), R.id.tv_name, name).findViewById(R.id.phone_btn).performClick();
    }

    /** The feed's page at that position, once the feed tab and the page exist. */
    private Fragment feedPage(int position) {
        Fragment feed = main.get().getSupportFragmentManager().findFragmentByTag("tab_feed");
        return feed == null ? null : feed.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    private static VideoTextureController player(Fragment feedPage) {
        // The player is a private field of the page fragment, read by reflection; a renamed field
        // fails here.
        return ReflectionHelpers.getField(feedPage, "videoView");
    }

    @Test
    public void babyTabSwitchesPagesAndItsPulsingBoostOpensTheVipPage() {
        MainCherryActivity screen = mainScreen();
        screen.findViewById(R.id.baby_called_title).performClick();
        // The title tap only requests the page change, so the pager's current item is waited for.
        LoopbackApp.idleUntil(() -> ((ViewPager2) screen.findViewById(R.id.baby_viewpager)).getCurrentItem() == 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.baby_called_line).getVisibility());
        assertTrue(screen.findViewById(R.id.baby_called_title).isSelected());
        assertFalse(screen.findViewById(R.id.baby_title).isSelected());
        // a user without VIP sees the boost icon pulse, and it leads to the VIP page
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ic_boost_me).getVisibility());
        // The pulse leaves this preference flag set to true.
        assertTrue(PrefStore.getBoolean("cr_k_bo_m_an", false));
        screen.findViewById(R.id.ic_boost_me).performClick();
        Intent vip = started(MEContainerCherryActivity.class);
        assertEquals(VipFragment.class.getName(), vip.getStringExtra("fragment_name"));
    }

    @Test
    public void boostRowOfOnlineBabiesShowsOnceTheUserIsVip() {
        mainScreen();
        // a new user in its first day without VIP: no boost row
        LoopbackApp.settle();
        assertNull(list(0).findViewById(R.id.boost_head));

        // An expiry 86_400_000 ms, that is 24 hours, from now makes the server report the user as
        // VIP.
        LoopbackApp.server.user(UserSession.getUserId()).vipExpiry = System.currentTimeMillis() + 86_400_000L;
        // The balance refresh brings the new VIP state into UserSession.
        UserBalanceManager.getInstance().refreshBalance();
        LoopbackApp.idleUntil(UserSession::isVipActive);
        // A pause and resume makes the screen read the VIP state again and reload its grid.
        main.pause().resume();
        LoopbackApp.idleUntil(() -> list(0).findViewById(R.id.boost_head) != null);
        assertNotNull(row(list(0), R.id.tv_name, "Maya"));
    }

    @Test
    public void gridShowsTheServersBabiesAndACardOpensThatBabysProfile() {
        mainScreen();
        RecyclerView grid = list(0);
        View lina = row(grid, R.id.tv_name, "Lina");
        // The name view joins name and age; the age view pairs the age with a country code.
        assertEquals("Lina, 23", ((TextView) lina.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("23 / PH", ((TextView) lina.findViewById(R.id.tv_age)).getText().toString());
        assertNotNull(row(grid, R.id.tv_name, "Sofia, 27"));
        ImJobsTest.startedActivities();
        lina.performClick();
        // The card passes its baby as a serialized UserBrief in the "baby" extra, with the
        // server's user id.
        UserBrief baby = (UserBrief) started(BabyInfoCherryActivity.class).getSerializableExtra("baby");
        assertEquals("2000001", baby.userId);
    }

    @Test
    public void firstPhoneTapStoresAGreetingAndTheSecondStartsTheCall() {
        mainScreen();
        // Counted first, since the server and its messages persist across tests.
        int before = ImJobsTest.history("2000002").size();
        greetThenCall("Maya");
        // Index 0 holds the newest message, the greeting just sent.
        Message greeting = ImJobsTest.history("2000002").get(0);
        assertEquals(before + 1, ImJobsTest.history("2000002").size());
        assertEquals(Message.MessageDirection.SEND, greeting.getMessageDirection());
        String[] hellos = main.get().getResources().getStringArray(R.array.txt_hellos);
        assertTrue(Arrays.asList(hellos).contains(((TextMessage) greeting.getContent()).getContent()));
        // The same greeting, from the txt_hellos array, is also toasted.
        assertTrue(Arrays.asList(hellos).contains(ShadowToast.getTextOfLatestToast()));
        Intent call = started(VideoChatCherryActivity.class);
        // The call intent carries the peer as a parcelable under key_peeruser, its id as a long.
        assertEquals(2000002L, ((PeerInfo) call.getParcelableExtra("key_peeruser")).peerId);
    }

    @Test
    public void nearbyShowsTheServersUsersWithDistancesAndItsEmptyViewWhenThereAreNone() throws Exception {
        MainCherryActivity screen = mainScreen();
        List<String> babies = Arrays.asList("2000001", "2000002", "2000003", "2000004", "2000005");
        // Moving all five babies past the radius empties the nearby list, to reach its empty view.
        for (String id : babies) LoopbackApp.server.user(id).distance += BackendServer.NEARBY_RADIUS;
        TextView empty = screen.findViewById(R.id.empty_view);
        screen.findViewById(R.id.baby_nearby_title).performClick();
        LoopbackApp.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // Distances are restored at once, since server state outlives the test; the empty view
        // stays until the next load.
        for (String id : babies) LoopbackApp.server.user(id).distance -= BackendServer.NEARBY_RADIUS;

        // pulled to refresh
        SwipeRefreshLayout refresh = screen.findViewById(R.id.mRefreshLayout);
        // SwipeRefreshLayout keeps its listener private, so it is read by reflection and called as
        // a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        RecyclerView nearby = list(1);
        LoopbackApp.idleUntil(() -> nearby.getChildCount() == 5);
        assertEquals(View.GONE, empty.getVisibility());
        // Distances show one decimal and "km": 2.5km, 21.0km.
        assertEquals("2.5km", ((TextView) row(nearby, R.id.nearby_baby_name, "Lina, 23").findViewById(R.id.nearby_baby_dis)).getText().toString());
        assertEquals("21.0km", ((TextView) row(nearby, R.id.nearby_baby_name, "Mei, 24").findViewById(R.id.nearby_baby_dis)).getText().toString());

        // its view made again (as on a return from the back stack) fetches the list again
        Fragment page = main.get().getSupportFragmentManager().findFragmentByTag("tab_baby")
                .getChildFragmentManager().findFragmentByTag("f1");
        // Detaching and attaching destroys and recreates the page's view; commitNow runs each step
        // before the next.
        page.getParentFragmentManager().beginTransaction().detach(page).commitNow();
        page.getParentFragmentManager().beginTransaction().attach(page).commitNow();
        // list(1) is looked up afresh because the new view holds a new list; the count is read
        // from its adapter.
        LoopbackApp.idleUntil(() -> list(1).getAdapter().getItemCount() == 5);
    }

    @Test
    public void calledListsABabyAfterACall() throws Exception {
        MainCherryActivity screen = mainScreen();
        // A coin pack is bought before the call is started.
        BackendTest.buy("coin_600");
        greetThenCall("Lina");
        // Cleared so only this call can add the baby to the set.
        LoopbackApp.server.user(UserSession.getUserId()).called.clear();
        ActivityController<VideoChatCherryActivity> call = Robolectric.buildActivity(VideoChatCherryActivity.class,
                started(VideoChatCherryActivity.class)).setup();
        // The running call screen reports the call to the server; this waits for that.
        LoopbackApp.idleUntil(() -> LoopbackApp.server.user(UserSession.getUserId()).called.contains("2000001"));
        call.pause().stop().destroy();

        screen.findViewById(R.id.baby_called_title).performClick();
        // The called page may not exist before the tab tap, hence the null check.
        LoopbackApp.idleUntil(() -> list(2) != null && row(list(2), R.id.tv_name, "Lina, 23") != null);
    }

    @Test
    public void profileShowsTheDetailsAndALikeReachesTheServer() {
        BabyInfoCherryActivity profile = mayasProfile();
        assertEquals("Maya", ((TextView) profile.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("25 / IN", ((TextView) profile.findViewById(R.id.tv_age_and_location_info)).getText().toString());
        // The cost line is built from the server's per-minute price.
        assertEquals(BackendServer.VIDEO_CHAT_PRICE + " coins/min", ((TextView) profile.findViewById(R.id.tv_cost)).getText().toString());
        assertEquals("I love cooking. I speak Hindi and English.", ((TextView) profile.findViewById(R.id.tv_description)).getText().toString());

        // Removing the like on the server first lets the tap add one whatever earlier tests did.
        LoopbackApp.server.user(UserSession.getUserId()).liked.remove("2000002");
        TextView likes = profile.findViewById(R.id.tvLikeCount);
        int count = Integer.parseInt(likes.getText().toString());
        profile.findViewById(R.id.iv_zan).performClick();
        // The counter rises at once, before the server records the like.
        assertEquals(String.valueOf(count + 1), likes.getText().toString());
        LoopbackApp.idleUntil(() -> LoopbackApp.server.user(UserSession.getUserId()).liked.contains("2000002"));
    }

    @Test
    public void mediaImageOpensTheSwipeablePreview() {
        RecyclerView media = mayasProfile().findViewById(R.id.myShowList);
        // the strip holds the video first, then the pictures
        media.getChildAt(2).performClick();
        Intent intent = started(ImagePreviewCherryActivity.class);
        assertEquals(1, intent.getIntExtra("index", -1));
        ImagePreviewCherryActivity preview = Robolectric.buildActivity(ImagePreviewCherryActivity.class, intent).setup().visible().get();
        ViewPager pager = preview.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The page at that position, found by its position tag, is a PhotoView.
        assertTrue(pager.findViewWithTag(1) instanceof PhotoView);
    }

    @Test
    public void feedLoadsItsPagesAndOnlyTheSelectedOnePlays() {
        MainCherryActivity screen = mainScreen();
        screen.findViewById(R.id.llayout_tab_feed).performClick();
        // The first page plays once its player is ready.
        LoopbackApp.idleUntil(() -> feedPage(0) != null && player(feedPage(0)).isPlaying());
        ViewPager2 pager = screen.findViewById(R.id.vpager);
        int loaded = pager.getAdapter().getItemCount();
        // The first load holds exactly one server page of FEED_PAGE babies.
        assertEquals(BackendServer.FEED_PAGE, loaded);

        // the next page, near the end: more babies are appended, it plays and the first stops
        pager.setCurrentItem(1, false);
        // Moving to page 1 loads more: the count must grow past the first load.
        LoopbackApp.idleUntil(() -> pager.getAdapter().getItemCount() > loaded
                && player(feedPage(1)).isPlaying());
        for (Fragment page : feedPage(1).getParentFragmentManager().getFragments()) {
            // The page's tag is the failure message; only f1 may be playing.
            assertEquals(page.getTag(), page.getTag().equals("f1"), player(page).isPlaying());
        }
    }

    @Test
    public void sayHiDialogOpensOnTheFirstStartOnlyAndItsGreetingReachesTheChat() {
        MainCherryActivity screen = mainScreen();
        // The dialog is shown on the first start with its class name as tag.
        SayHiDialog dialog = (SayHiDialog) screen.getSupportFragmentManager().findFragmentByTag(SayHiDialog.class.getName());
        TextView button = dialog.getDialog().findViewById(R.id.btn);
        // The button shows this text once the dialog is ready for the tap.
        LoopbackApp.idleUntil(() -> button.getText().toString().equals(screen.getString(R.string.new_user_recommend_dialog_btn)));
        int before = ImJobsTest.history("2000005").size();
        dialog.getDialog().findViewById(R.id.btn_wrapper).performClick();
        LoopbackApp.idleUntil(() -> ImJobsTest.history("2000005").size() > before);
        // The greeting is sent by the user and is the newest message.
        assertEquals(Message.MessageDirection.SEND, ImJobsTest.history("2000005").get(0).getMessageDirection());

        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainCherryActivity.class).setup().visible();
        // A second main screen finds no dialog, as it opens on the first start only.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag(SayHiDialog.class.getName()));
    }
}
