/*
 * Runs the app's Retrofit services against the backend replacement. A guest login returns a user
 * that is stored in the session, and later calls are identified through it. The tests cover login
 * and password checks, sign-out, gift spending and call start against the coin balance.
 * guestLogin() comes first in each test. buy() and spendAll() bring the balance to a known state
 * so that each later balance can be computed exactly.
 */
package com.drarivel.chat.network;

import android.content.Intent;

import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.api.BabyApi;
import com.drarivel.chat.network.api.ChatApi;
import com.drarivel.chat.network.api.GiftApi;
import com.drarivel.chat.network.api.PayApi;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.BalanceInfo;
import com.drarivel.chat.network.model.CallStatusResponse;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ShopItemListResponse.ShopItem;
import com.drarivel.chat.network.model.SimpleUser;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.ui.BaseCherryActivity;
import com.drarivel.chat.ui.login.LoginCherryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's network code (RetrofitClient, interceptors, converter, API interfaces) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private final UserApi users = RetrofitClient.createService(UserApi.class);
    private final GiftApi gifts = RetrofitClient.createService(GiftApi.class);

    /** A guest login as the splash makes it, on the new install each test starts from. */
    static UserInfo guestLogin() throws IOException {
        // getCurrentUser with no stored session creates the guest. Calling it again after login
        // returns the same user, as the first test checks.
        GenericResponse<UserInfo> answer = RetrofitClient.createService(UserApi.class).getCurrentUser().execute().body();
        assertTrue(answer.isSuccess());
        // Storing the result in the session makes later requests carry its credentials.
        UserSession.loginUser(answer.result);
        return answer.result;
    }

    private long coins() throws IOException {
        return users.getCoinLeft().execute().body().result.getCoin();
    }

    /** Coins bought through the app's own Google purchase check, with a purchase the test makes. */
    public static void buy(String productId) throws IOException {
        // A random purchase token makes every purchase new, so it never matches one from an
        // earlier call.
        String purchase = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        PayApi pay = RetrofitClient.createService(PayApi.class);
        assertTrue(pay.verifyGooglePurchase("sig", purchase, "", "").execute().body().isSuccess());
        // Sending the same purchase a second time is refused with error code 5003, so the coins
        // are granted only once per token.
        assertEquals(5003, pay.verifyGooglePurchase("sig", purchase, "", "").execute().body().getErrorCode());
    }

    private UserBrief onlineBaby() throws IOException {
        // Picks the first baby whose status is exactly "online"; the gift and call tests run
        // against that baby.
        for (UserBrief baby : RetrofitClient.createService(BabyApi.class).getBabyList().execute().body().result) {
            if ("online".equals(baby.status)) return baby;
        }
        throw new AssertionError("no baby online");
    }

    /** Sends gifts, dearest first, until no gift is affordable; returns the cheapest. */
    private ShopItem spendAll(String babyId) throws IOException {
        List<ShopItem> shop = gifts.getGiftList().execute().body().result;
        // Sorting by b minus a puts the dearest gift first. Spending on each gift until it is
        // unaffordable leaves fewer coins than the cheapest price. For example, 250 coins with
        // gifts of 100 and 30 sends two of 100, then one of 30, and leaves 20.
        shop.sort((a, b) -> b.price - a.price);
        for (ShopItem gift : shop) {
            while (coins() >= gift.price) assertTrue(gifts.sendGift(gift.code, babyId, "IM").blockingFirst().isSuccess());
        }
        // After sorting, the last item is the cheapest; an empty shop would throw here.
        return shop.get(shop.size() - 1);
    }

    @Test
    public void guestLoginKeyIdentifiesLaterCallsAndWrongPasswordIs1002() throws IOException {
        UserInfo me = guestLogin();
        assertFalse(me.getAuthKey().isEmpty());
        UserInfo again = users.getCurrentUser().execute().body().result;
        assertEquals(me.getUserId(), again.getUserId());
        assertEquals(me.getAuthKey(), again.getAuthKey());
        // nanoTime modulo 1000 gives a short suffix, so the new nickname usually differs from the
        // one given at login.
        String nick = "Tester" + System.nanoTime() % 1000;
        // The empty first argument goes with the avatar staying unchanged, which the avatar
        // assertion checks.
        UserInfo renamed = users.updateUser("", nick).execute().body().result;
        assertEquals(me.getUserId(), renamed.getUserId());
        assertEquals(nick, renamed.getNickName());
        assertEquals(me.getAvatar(), renamed.getAvatar());

        // A wrong password is both flagged by isPassError and carried as error code 1002. The
        // correct password then logs in the same user.
        GenericResponse<UserInfo> wrong = users.login(me.getUserId(), "wrong" + me.getPassword()).execute().body();
        assertTrue(wrong.isPassError());
        assertEquals(1002, wrong.getErrorCode());
        assertEquals(me.getUserId(), users.login(me.getUserId(), me.getPassword()).execute().body().result.getUserId());
    }

    @Test
    public void expiredSessionLogsOut() throws IOException {
        guestLogin();
        // Signing out at the server ends the session there while the app still holds it locally.
        assertTrue(users.signOut().execute().body().isSuccess());
        Throwable[] error = new Throwable[1];
        // enqueueRequest is the app's common call path. On the session error it must clear the
        // local user and open the login screen, which the checks after the wait verify.
        BaseCherryActivity.enqueueRequest(users.getLikeMeList(), new ResultCallback<List<SimpleUser>>() {
            @Override
            public void onSuccess(List<SimpleUser> value) {
                throw new AssertionError("answered after sign-out");
            }

            @Override
            public void onError(Throwable th) {
                error[0] = th;
            }
        });
        LoopbackApp.idleUntil(() -> error[0] != null);
        assertNull(UserSession.getCurrentUser());
        // The login screen must be the first activity started during the test, since this reads
        // the head of the queue.
        Intent next = shadowOf(MeetCherryApp.getInstance()).getNextStartedActivity();
        assertEquals(LoginCherryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void giftSendLowersBalanceAndFailsWithoutCoins() throws IOException {
        guestLogin();
        String babyId = onlineBaby().userId;
        ShopItem cheapest = spendAll(babyId);
        long left = coins();
        // With fewer coins than the cheapest gift, sending fails and the balance stays the same.
        assertFalse(gifts.sendGift(cheapest.code, babyId, "IM").blockingFirst().isSuccess());
        assertEquals(left, coins());
        buy("coin_100");
        GenericResponse<BalanceInfo> sent = gifts.sendGift(cheapest.code, babyId, "IM").blockingFirst();
        // coin_100 adds 100 coins. For example, 20 left plus 100, minus a 30-coin gift, gives 90
        // both in the reply and in a fresh balance read.
        assertEquals(left + 100 - cheapest.price, sent.result.balance);
        assertEquals(left + 100 - cheapest.price, coins());
    }

    @Test
    public void callStartMaxDurationFollowsCoinsAndPrice() throws IOException {
        guestLogin();
        long baby = Long.parseLong(onlineBaby().userId);
        // Fully qualified because this UserApi, from the api package, is a different interface
        // from the imported one and provides getConfig.
        int price = RetrofitClient.createService(com.drarivel.chat.network.api.UserApi.class)
                .getConfig().blockingFirst().result.videoChatPrice;
        ChatApi chat = RetrofitClient.createService(ChatApi.class);
        spendAll(String.valueOf(baby));
        // With the balance spent on gifts, the call start reports that the limit is reached.
        assertTrue(chat.startCall(baby, null, "CALL").blockingFirst().isLimitReached());
        buy("coin_600");
        CallStatusResponse started = chat.startCall(baby, null, "CALL").blockingFirst();
        assertTrue(started.isSuccess());
        // maxDuration is the integer quotient of coins by price; for example, 610 coins at a price
        // of 60 gives 10. The balance here is read after the start.
        assertEquals(coins() / price, started.result.maxDuration);
    }
}
