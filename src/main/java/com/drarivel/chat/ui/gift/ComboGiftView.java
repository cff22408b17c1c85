/*
 * Shows a gift combo countdown that hides itself three seconds after the last trigger. start makes
 * it visible and runs the timer, triggerCombo restarts the full three seconds, and stop or
 * interruptCombo hide it at once. Only a natural timeout reaches onFinish, which hides the view
 * and notifies the ComboListener; stop and interruptCombo never notify it.
 */
package com.drarivel.chat.ui.gift;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivel.video.R;

public class ComboGiftView extends FrameLayout {
    /**
     * Countdown length in ms; with the 100 ms tick the shown number starts around 30 and falls by
     * one each tick.
     */
    private static final long TIMEOUT = 3000;

    private ComboListener callback;

    private TextView countText;

    public ComboGiftView(Context context) {
        super(context);
        initView(context);
    }

    public ComboGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ComboGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_gift_box_combo, this);
        countText = findViewById(R.id.gift_box_combo_num);
        TextView desc = findViewById(R.id.gift_box_combo_des);
    }

    private void log(String msg) {
    }

    /**
     * Does nothing when the view is not visible, so calling it after a timeout or stop leaves the
     * view unchanged.
     */
    public void interruptCombo() {
        if (getVisibility() == VISIBLE) {
            countText.setText("");
            stop();

            log("interruptCombo");
        }
    }

    public void start() {
        setVisibility(VISIBLE);
        comboTimer.start();

        log("start");
    }

    public void stop() {
        setVisibility(INVISIBLE);
        comboTimer.cancel();

        log("stop");
    }

    /**
     * Restarts from the full TIMEOUT without touching visibility, so it only extends a combo
     * already shown by start.
     */
    public void triggerCombo() {
        comboTimer.cancel();
        comboTimer.start();

        log("triggerCombo");
    }

    /**
     * Field initializers run before the constructor body, so the timer exists by the time initView
     * runs and any public method is called.
     */
    private CountDownTimer comboTimer = new CountDownTimer(TIMEOUT, 100) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows tenths of a second left, for example 1850 ms remaining displays 18.
            countText.setText(String.valueOf(millisUntilFinished / 100));

            log("onTick -- " + (millisUntilFinished / 100));
        }

        @Override
        public void onFinish() {
            countText.setText("");
            setVisibility(INVISIBLE);

            log("onFinish");

            if (callback != null) {
                callback.onComboFinished();
            }
        }
    };

    public void setCallback(ComboListener callback) {
        this.callback = callback;
    }

    public interface ComboListener {
        void onComboFinished();
    }
}
