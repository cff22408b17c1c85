/*
 * Shows a short-lived guide screen with device-specific text and a switch that keeps animating
 * from off to on, showing which setting to enable. The window ignores ordinary touches but watches
 * for outside touches. A back key, any dispatched touch, a home-key press or a five-second timer
 * all close it. The toggle loop and the home-key receiver run only between onResume and onPause;
 * the five-second finish timer is posted once in onCreate and removed in onDestroy.
 */
package com.drarivel.chat.ui.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarivel.video.R;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * desc   : 教程页弹出提示
 */

public class EnableBgStartGuideCherryActivity extends AppCompatActivity {

    private HomeKeyReceiver receiver;
    private SwitchButton switchButton;

    /**
     * Snaps the switch to off without animation, then animates it to on, and reposts itself every
     * second until onPause removes it.
     */
    private Runnable toggleRunnable = new Runnable() {
        @Override
        public void run() {
            switchButton.setCheckedImmediately(false);
            switchButton.setChecked(true);
            switchButton.postDelayed(toggleRunnable, 1000);
        }
    };

    /**
     * Posted once from onCreate so the guide closes itself after five seconds.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * A new receiver is created and registered on each onResume and unregistered on each onPause,
     * so at most one is held in the receiver field at a time.
     */
    private void registerHomeKeyReceiver(Context context) {
        receiver = new HomeKeyReceiver();
        final IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(receiver, homeFilter);
    }

    private void unregisterHomeKeyReceiver(Context context) {
        if (null != receiver) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class HomeKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Only the "homekey" reason closes the guide; other close-dialog reasons are
                // ignored.
                if ("homekey".equals(reason)) {
                    //home键处理点击事件
                    finish();
                }
            }
        }
    }

    /**
     * Picks the guide text by device: the two RomUtils brand checks come first. Otherwise it uses
     * the app's label resource, falling back to a fixed guide string when labelRes is 0.
     */
    private String getGuideText() {
        int resId = 0;
        if (RomUtils.isRedmiOrXiaomi()) {
            resId = R.string.fun_ad_scene_permission_guide_item_xiaomi;
        } else if (RomUtils.isVivo()) {
            resId = R.string.fun_ad_scene_permission_guide_item_vivo;
        } else {
            resId = this.getApplicationInfo().labelRes;
            if (resId == 0) {
                resId = R.string.fun_ad_scene_permission_guide_item_oppo;
            }
        }
        return getString(resId);
    }

    /**
     * Every key event is consumed so none reaches the views; only the back key closes the guide.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    /**
     * Any touch that reaches this window closes the guide and is consumed before reaching the
     * views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are added before super.onCreate. FLAG_NOT_TOUCHABLE keeps ordinary
        // touches from this window, while FLAG_WATCH_OUTSIDE_TOUCH asks for outside-touch
        // notifications.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enable_overlay_guide);

        TextView tvPems = findViewById(R.id.tv_pems_desc);
        tvPems.setText(getGuideText());

        switchButton = findViewById(R.id.switch_button);
        // The switch view's handler carries both timers, so it must be found before anything is
        // posted.
        switchButton.postDelayed(finishRunnable, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        switchButton.removeCallbacks(finishRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterHomeKeyReceiver(this);
        // Removing the toggle loop here pairs with the repost in onResume, so coming back to the
        // screen does not stack two loops.
        switchButton.removeCallbacks(toggleRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerHomeKeyReceiver(this);
        switchButton.postDelayed(toggleRunnable, 1000);
    }
}
