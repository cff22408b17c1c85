/*
 * Checks what UserSession keeps through a guest login and a logout, and how RongUserRepository
 * answers from rows in the local database. Both tests log in at the backend replacement first.
 * That backend also serves the refetch of an expired user row.
 */
package com.drarivel.chat.network;

import android.util.Base64;

import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.greendao.DbManager;
import com.drarivel.chat.greendao.RongUserBean;
import com.drarivel.chat.greendao.RongUserRepository;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local session store and the Rong user cache, fed by a guest login at the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Test
    public void loginSavesTheUserAndLogoutKeepsTheCredentials() throws Exception {
        UserInfo user = BackendTest.guestLogin();
        assertTrue(UserSession.isLoggedIn());
        assertEquals(user.getUserId(), UserSession.getUserId());
        assertEquals(user.getAuthKey(), UserSession.getAuthKey());

        // Logout clears the session key but keeps the stored credentials, which the last two
        // assertions check.
        UserSession.logout();

        assertFalse(UserSession.isLoggedIn());
        assertEquals("", UserSession.getAuthKey());
        // The stored id and password are Base64-encoded strings in preferences; decoding them
        // gives back the logged-in user's values.
        assertEquals(user.getUserId(), new String(Base64.decode(PrefStore.getString("cr_k_s_u_id", ""), Base64.DEFAULT)));
        assertEquals(user.getPassword(), new String(Base64.decode(PrefStore.getString("cr_k_s_u_p", ""), Base64.DEFAULT)));
    }

    @Test
    public void rongUserCacheServesFreshRowsAndRefetchesExpiredOnes() throws Exception {
        BackendTest.guestLogin();
        // A row stamped with the current time counts as fresh. Its null id lets the database
        // assign one, which the later update and load use.
        RongUserBean row = new RongUserBean(null, "2000001", "Cached", "", System.currentTimeMillis());
        DbManager.getSession().getRongUserBeanDao().insert(row);
        List<String> names = new ArrayList<>();
        RongUserRepository.RongUserCallback callback = new RongUserRepository.RongUserCallback() {
            @Override
            public void onSuccess(RongUserBean bean) {
                names.add(bean.getUserName());
            }

            @Override
            public void onError() {
                names.add("error");
            }
        };

        // A fresh row is answered from the database before the call returns, so the name is
        // already in the list.
        RongUserRepository.loadRongUser("2000001", true, callback);
        assertEquals("[Cached]", names.toString());

        // 37 * 3600 * 1000 ms is 133,200,000 ms, 37 hours back, which makes the row expired.
        row.setTimeMills(System.currentTimeMillis() - 37 * 3600 * 1000L);
        DbManager.getSession().getRongUserBeanDao().update(row);
        RongUserRepository.loadRongUser("2000001", true, callback);
        // An expired row gives two callbacks, first the cached name and then the refetched one, so
        // the list reaches three entries.
        LoopbackApp.idleUntil(() -> names.size() == 3);
        assertEquals("[Cached, Cached, Lina]", names.toString());
        // The refetch writes the row back with a new timestamp, so it is no longer expired.
        assertFalse(DbManager.getSession().getRongUserBeanDao().load(row.getId()).isExpired());
    }
}
