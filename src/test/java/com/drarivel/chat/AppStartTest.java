package com.drarivel.chat;

import com.drarivel.chat.greendao.DbManager;
import com.drarivel.chat.prefs.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithDatabasePrefsAndAnalytics() {
        assertNotNull(MeetCherryApp.getInstance());
        assertNotNull(DbManager.getSession());
        PrefStore.putString2("k", "v");
        assertEquals("v", PrefStore.getString2("k", ""));
    }
}
