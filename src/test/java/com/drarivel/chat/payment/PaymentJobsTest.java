/*
 * Drives the pay screens end to end through the real activities and fragments, with LoopbackApp's
 * backend and the Play Billing library behind them. Each test logs in a guest, opens the main
 * screen on its My tab, and then builds the wallet or VIP page from the intent a tap started.
 * Balances are read from the backend's own user record through me(), so checks compare a count
 * before and after an action. A paid purchase skips the store by feeding a Purchase into
 * BillingManager's private pending-purchase step by reflection.
 */
package com.drarivel.chat.payment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.drarivel.backend.BackendServer;
import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.ImJobsTest;
import com.drarivel.chat.network.BillingManager;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.TestCherryActivity;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.my.DPCherryActivity;
import com.drarivel.chat.ui.my.PayDialogFragment;
import com.drarivel.video.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pay jobs as a user reaches them: splash (guest login), the main screen's My tab, the wallet,
 * the VIP page, the pay sheet, the test screen. The real Play Billing library answers as on a phone
 * without Google Play, so a purchase started in the app ends unpaid; a paid purchase is one a test
 * hands to BillingManager, as the store hands it its purchases. Each test is a new guest.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Rebuilt for every test by openMyTab; the helpers below find the My tab's entries through it.
     */
    private MainCherryActivity main;

    @Before
    public void openMyTab() throws Exception {
        // Login must come first, because the main screen and me() both read the user id it stores
        // in UserSession.
        ImJobsTest.login();
        main = Robolectric.buildActivity(MainCherryActivity.class).setup().get();
        main.findViewById(R.id.llayout_tab_my).performClick();
        // Lets the tab switch and its loads finish before a test taps an entry of the My tab.
        LoopbackApp.settle();
    }

    private static BackendServer.User me() {
        // The server's record of the logged-in guest, so a balance is checked where the server
        // keeps it rather than on a screen.
        return LoopbackApp.server.user(UserSession.getUserId());
    }

    /** The wallet or the VIP page, from whichever My-tab entry leads there (its tag: true = VIP). */
    private FragmentActivity openFromMyTab(boolean vipPage) {
        View item = main.findViewById(R.id.wallet);
        // The wallet view's tag says where it leads: if it matches the wanted page, the wallet
        // view is tapped, otherwise the tip icon is. For example, asking for the VIP page when the
        // tag is Boolean.TRUE taps the wallet view.
        View entry = Boolean.valueOf(vipPage).equals(item.getTag()) ? item : main.findViewById(R.id.iv_wallet_tip);
        // This first result is dropped; the list read after the click is taken at index 0 as the
        // page the click opened.
        ImJobsTest.startedActivities();
        entry.performClick();
        Intent page = ImJobsTest.startedActivities().get(0);
        // Robolectric does not run a started intent, so the page is built from it here, extras
        // included, and taken through setup.
        FragmentActivity activity = Robolectric.buildActivity(MEContainerCherryActivity.class, page).setup().get();
        LoopbackApp.settle();
        return activity;
    }

    /** Taps a coin pack of the wallet; returns the pay sheet it opens. */
    private static PayDialogFragment tapPack(FragmentActivity wallet, int position) {
        RecyclerView packs = wallet.findViewById(R.id.recycler_view);
        // Positions count adapter items, so 1 is the first pack, after the balance header at 0; a
        // row that is not laid out gives a null holder and fails here.
        packs.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.send_pay).performClick();
        LoopbackApp.settle();
        return sheet(wallet);
    }

    private static PayDialogFragment sheet(FragmentActivity activity) {
        return (PayDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PayDialogFragment");
    }

    /** Hands BillingManager purchases as the store hands them over (the chain restorePurchases runs). */
    private static void handToBillingManager(Purchase purchase, boolean subscription) throws Exception {
        // processPendingPurchases is private, so it is looked up and opened by reflection; a
        // renamed or retyped method fails with NoSuchMethodException.
        Method process = BillingManager.class.getDeclaredMethod("processPendingPurchases", List.class, boolean.class);
        process.setAccessible(true);
        // A new ArrayList hands the method a modifiable list instead of the fixed-size singleton;
        // the boolean marks a subscription.
        process.invoke(BillingManager.getInstance(), new ArrayList<>(Collections.singletonList(purchase)), subscription);
        LoopbackApp.settle();
    }

    private static Purchase purchase(String productId) throws Exception {
        // A random token makes each built purchase new to the server; passing the same Purchase
        // again repeats its token.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + UUID.randomUUID()
                + "\",\"purchaseState\":1}", "signature");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast(int id) {
        // Toasts are compared with the app's own string resources, so a change of wording does not
        // break the checks.
        return MeetCherryApp.getContext().getString(id);
    }

    @Test
    public void walletListsTheServersCoinPacksAndTheBalance() throws Exception {
        FragmentActivity wallet = openFromMyTab(false);
        // Fetched with a blocking Retrofit call from the same server, so the expected rows match
        // what the wallet loaded.
        List<ProductInfo> packs = RetrofitClient.createService(UserApi.class).getCurrencyList("COIN", "").execute().body().result;
        RecyclerView list = wallet.findViewById(R.id.recycler_view);
        // One extra item for the balance header: three server packs give four adapter items.
        assertEquals(1 + packs.size(), list.getAdapter().getItemCount());
        assertEquals(String.valueOf(me().coins), text(list.findViewHolderForAdapterPosition(0).itemView, R.id.money));
        for (int i = 0; i < packs.size(); i++) {
            View card = list.findViewHolderForAdapterPosition(i + 1).itemView;
            assertEquals(String.valueOf(packs.get(i).coin), text(card, R.id.coin_number));
            assertEquals(packs.get(i).getOriginalPriceText(), text(card, R.id.send_pay));
        }
    }

    @Test
    public void googlePlayPurchaseStartedByTheUserEndsUnpaid() {
        FragmentActivity wallet = openFromMyTab(false);
        long coins = me().coins;
        PayDialogFragment sheet = tapPack(wallet, 1);
        Dialog dialog = sheet.getDialog();
        // Picking the Google channel sends the purchase to Play Billing, which has no store here
        // and fails.
        dialog.findViewById(R.id.google_ll).performClick();
        dialog.findViewById(R.id.send_btn).performClick();
        LoopbackApp.settle();
        assertEquals(toast(R.string.meet_pay_failed), ShadowToast.getTextOfLatestToast());
        // A failed purchase both toasts and removes the sheet, and the balance stays as it was.
        assertFalse(sheet.isAdded());
        assertEquals(coins, me().coins);
    }

    @Test
    public void purchaseBehindTheStoreIsVerifiedOnceAndRaisesTheBalance() throws Exception {
        long coins = me().coins;
        Purchase purchase = purchase("coin_600");
        handToBillingManager(purchase, false);
        // A coin_600 pack adds exactly 600 to the balance read before it.
        assertEquals(coins + 600, me().coins);
        // the server refuses the same purchase token again (5003): nothing more is credited
        handToBillingManager(purchase, false);
        assertEquals(coins + 600, me().coins);
    }

    @Test
    public void thirdPartyOrderOpensItsPageAndTheUnpaidCheckEndsIt() throws Exception {
        FragmentActivity wallet = openFromMyTab(false);
        long coins = me().coins;
        PayDialogFragment sheet = tapPack(wallet, 1);
        // The third-party channel is preselected, so send_btn goes to it without a channel tap.
        assertTrue(((CheckBox) sheet.getDialog().findViewById(R.id.paytm_radio_btn)).isChecked());
        sheet.getDialog().findViewById(R.id.send_btn).performClick();
        LoopbackApp.settle();
        Intent page = ImJobsTest.startedActivities().get(0);
        assertEquals(DPCherryActivity.class.getName(), page.getComponent().getClassName());
        ActivityController<DPCherryActivity> payPage = Robolectric.buildActivity(DPCherryActivity.class, page).setup();
        // The WebView is the container's first child and must load exactly the order URL from the
        // intent.
        WebView web = (WebView) ((FrameLayout) payPage.get().findViewById(R.id.container)).getChildAt(0);
        assertEquals(page.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // The gateway's page hands the user back through its link; the order is still unpaid.
        try (InputStream in = new URL(page.getStringExtra("url")).openStream()) {
            // The gateway page is fetched from that URL; Scanner with the \A delimiter reads the
            // whole stream as one token, and its first href is taken as the return link.
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(link.find());
            // Passing the link to the page's WebViewClient stands in for the user following it,
            // which starts the app's payment check.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        }
        LoopbackApp.settle();
        assertEquals(toast(R.string.meet_pay_check_error), ShadowToast.getTextOfLatestToast());
        assertTrue(payPage.get().isFinishing());
        // Destroying the finished page is what lets the sheet react to its close.
        payPage.pause().stop().destroy();
        LoopbackApp.settle();
        // the closed page dismisses the sheet, which offers the try sheet for the same pack
        PayDialogFragment tryAgain = sheet(wallet);
        // The retry is a new PayDialogFragment instance, not the old one shown again.
        assertNotSame(sheet, tryAgain);
        assertEquals(View.VISIBLE, tryAgain.getDialog().findViewById(R.id.try_pay_layout).getVisibility());
        assertEquals(coins, me().coins);
    }

    @Test
    public void vipPageRefusesASecondSubscription() throws Exception {
        // A held quarterly subscription is handed over first, so the VIP page opens knowing the
        // user is VIP.
        handToBillingManager(purchase("vip_quarter"), true);
        FragmentActivity vip = openFromMyTab(true);
        assertEquals(View.VISIBLE, vip.findViewById(R.id.top_tip).getVisibility());
        // card 2 (the held plan) is preselected
        vip.findViewById(R.id.send_btn).performClick();
        LoopbackApp.settle();
        Dialog dialog = sheet(vip).getDialog();
        dialog.findViewById(R.id.google_ll).performClick();
        dialog.findViewById(R.id.send_btn).performClick();
        LoopbackApp.settle();
        assertEquals(toast(R.string.already_vip_subscriping), ShadowToast.getTextOfLatestToast());
        // The refusal only toasts; the sheet stays open for another choice.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void rechargeDialogOffersTheWrechargeProductsAndOpensThePaySheet() {
        // The test screen has a button that opens the no-coin recharge dialog without the balance
        // running out.
        FragmentActivity test = Robolectric.buildActivity(TestCherryActivity.class).setup().get();
        test.findViewById(R.id.btn_test_nocoin_dialog).performClick();
        LoopbackApp.settle();
        // The dialog's first card must show the first product of the WRECHARGE scene, read here
        // with a blocking RxJava call.
        ProductInfo offered = RetrofitClient.createService(UserApi.class).getCurrencyByScene("WRECHARGE", "")
                .blockingFirst().result.get(0);
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertEquals(String.valueOf(offered.coin), text(recharge.getWindow().getDecorView(), R.id.coin1_coin_number));
        assertEquals(offered.getOriginalPriceText(), text(recharge.getWindow().getDecorView(), R.id.coin1_price));
        recharge.findViewById(R.id.coin1).performClick();
        LoopbackApp.settle();
        // Tapping that card opens the pay sheet on the same screen with the card's coin count.
        assertEquals(String.valueOf(offered.coin), text(sheet(test).getDialog().getWindow().getDecorView(), R.id.tv_coin_count));
    }
}
