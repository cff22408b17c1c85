/*
 * Robolectric smoke tests, each doing a write-then-read round trip against one part of app start:
 * the database, preferences, the analytics provider, BitmapCache, and the pinning of ViewIds
 * constants to generated resource ids.
 */
package com.drarivel.chat;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.drarivel.chat.analytics.Analytics;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.cache.BitmapCache;
import com.drarivel.chat.greendao.DbManager;
import com.drarivel.chat.greendao.RongUserBean;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithDatabasePrefsAndAnalytics() {
        RongUserBean bean = new RongUserBean();
        bean.setUserId("7");
        // The DAO fills in the primary key on insert, so a non-null id shows the database was
        // created and is writable.
        DbManager.getSession().getRongUserBeanDao().insert(bean);
        assertNotNull(bean.getId());
        PrefStore.putString("k", "v");
        // Reading back the value just written shows PrefStore has its backing preferences after
        // app start.
        assertEquals("v", PrefStore.getString("k", ""));
        // Analytics throws until the app has installed its provider.
        EventTracker.reportPageShow("home");
        // A non-empty token shows a provider was installed during start. This is the same token
        // BaseInfoHelper.getToken sends with requests.
        assertFalse(Analytics.getDeviceToken(MeetCherryApp.getAppContext()).isEmpty());
    }

    /**
     * Native graphics mode gives bitmaps real pixel storage, so the colour read back below can be
     * compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapDiskCacheRoundTrip() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapCache.getInstance().putBitmap("http://host/cover.mp4", bitmap);
        Bitmap read = BitmapCache.getInstance().getBitmap("http://host/cover.mp4");
        assertEquals(4, read.getWidth());
        // Checking a pixel as well as the width catches a cache that keeps the dimensions but
        // loses the content.
        assertEquals(Color.RED, read.getPixel(1, 1));
    }

    @Test
    public void viewIdsArePinnedToTheResourceIds() {
        // Each pair must match, so a regenerated R class that renumbers these ids fails here
        // instead of in a screen at run time.
        assertEquals(R.id.ALT, ViewIds.ALT);
        assertEquals(R.id.flyout_container, ViewIds.flyout_container);
        assertEquals(R.id.wrap_content, ViewIds.wrap_content);
    }
}
