/*
 * Drives a full app start in Robolectric and writes a PNG of each screen reached. start builds the
 * launcher activity, then repeatedly waits for the next activity the app starts and builds it from
 * the app's own intent. It lets the clock and network settle, then saves the window and any new
 * dialog. If the main activity appeared, it finally taps the four tabs. shots numbers the files in
 * capture order, and savedDialog stops one dialog being written twice.
 */
package com.drarivel.chat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.SplashCherryActivity;
import com.drarivel.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app as its users do, in Robolectric, and saves each screen.
 * Not a test (surefire's patterns skip it); run it by name:
 * {@code mvn -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false}.
 * The host's part only: the backend replacement on loopback and RetrofitClient.BASE_URL pointing at
 * it (LoopbackApp, which then starts the real MeetCherryApp), the launcher activity, the main
 * looper and its clock, the activities the app itself starts, and a PNG of each screen (native
 * graphics) under target/screens/. On the main screen it taps each tab, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    /**
     * Resolved against the process's working directory.
     */
    private final File dir = new File("target/screens");
    /**
     * Incremented before each write, so files are numbered 01, 02 and onward in capture order.
     */
    private int shots;
    /**
     * ShadowDialog.getLatestDialog keeps returning the same dialog after later screens, so without
     * this field it would be saved again under each later name.
     */
    private Dialog savedDialog;

    @Test
    public void start() throws IOException {
        // The mkdirs result is ignored. If the folder cannot be created, the first write fails
        // with FileNotFoundException.
        dir.mkdirs();
        // LoopbackApp.server was set while the test application was created, which happens before
        // this method runs.
        System.out.println("backend replacement at " + LoopbackApp.server.baseUrl());
        // setup runs create, start, postCreate, resume and visible, so the splash layout exists
        // when it is saved.
        Activity activity = Robolectric.buildActivity(SplashCherryActivity.class).setup().get();
        System.out.println("launched " + SplashCherryActivity.class.getName());
        save(activity, "splash");
        // The splash waits 4 s, then logs in; each started activity is followed until none is started.
        Activity main = null;
        // waitForStart returns null after 10 s of app time with no new start, which ends the
        // chain. A screen that keeps starting activities keeps this loop going.
        for (Intent next = waitForStart(); next != null; next = waitForStart()) {
            System.out.println("app started " + next.getComponent().getClassName());
            // Building from the app's own intent gives the new activity the extras the previous
            // screen set.
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            // Moving the clock 2 s lets delayed posts and timers run before settle waits for the
            // network.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            LoopbackApp.settle();
            save(activity, activity.getClass().getSimpleName());
            // Only the last MainCherryActivity built is kept for the tab walk.
            if (activity instanceof MainCherryActivity) {
                main = activity;
            }
        }
        if (main != null) {
            // Parallel arrays: names[i] labels the file saved after tapping tabs[i].
            int[] tabs = {R.id.llayout_tab_baby, R.id.llayout_tab_feed, R.id.llayout_tab_msg, R.id.llayout_tab_my};
            String[] names = {"baby", "feed", "msg", "my"};
            for (int i = 0; i < tabs.length; i++) {
                // performClick fires the tab's click listener as a tap would, without touch
                // events.
                main.findViewById(tabs[i]).performClick();
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                LoopbackApp.settle();
                save(main, "main-tab-" + names[i]);
            }
        }
        System.out.println("wrote " + shots + " screens to " + dir.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component holds the class the app targeted. Loading it by name lets
            // buildActivity create that real screen.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the looper (clock included) for up to 10 s of app time until the app starts an activity. */
    private static Intent waitForStart() {
        // The app context is cast to Application so shadowOf can reach the queue that the app's
        // startActivity calls fill.
        Application app = (Application) MeetCherryApp.getContext();
        // 50 turns of 200 ms give 10 s of looper time, and the 20 ms sleeps add about 1 s of real
        // time for background threads.
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Advances the clock and runs the tasks due in that window. For example, a 4 s delay
            // expires on the 20th turn (4000 / 200).
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private void save(Activity activity, String name) throws IOException {
        // Runs tasks that are due now, so pending layout and view updates land before drawing.
        ShadowLooper.idleMainLooper();
        write(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, or one already written, is skipped.
        if (dialog != null && dialog.isShowing() && dialog != savedDialog) {
            savedDialog = dialog;
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private void write(View view, String name) throws IOException {
        // A window that was never laid out has width 0, and createBitmap rejects a 0 dimension, so
        // such a window is skipped without a file.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the decor view and all its children into the bitmap; native graphics mode gives
        // real pixels.
        view.draw(new Canvas(bitmap));
        // For example, the third capture, taken after tapping the feed tab, is written as
        // 03-main-tab-feed.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getPath());
    }
}
