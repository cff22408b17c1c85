/*
 * Splash screen that zooms its background and, after a four-second countdown, either opens the
 * main screen or first logs in. If UserSession says the guide has not been shown, it fetches the
 * current user. On success it stores the session, connects messaging, starts SeduceManager, marks
 * the guide shown and opens main. On any failure it opens the login screen. onDestroy cancels the
 * countdown, so onFinish cannot fire after the activity is destroyed.
 */
package com.drarivel.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashCherryActivity extends BaseCherryActivity {
    private SimpleDraweeView bgImage;
    /**
     * Runs 4000 ms with 1000 ms ticks. onTick is empty, so only onFinish matters; it fires once
     * about four seconds after the start call in onCreate.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // In this file markGuideShown is only called after a successful login. Once a login
            // has succeeded here, later launches take the else branch and skip the network
            // request.
            if (!UserSession.isGuideShown()) {
                requestLogin();
            } else {
                goToMain();
                finish();
            }
        }
    };

    private void initViews() {
        bgImage = findViewById(R.id.sdv_bg);
        ImageView slogan = findViewById(R.id.imv_slogan);
    }

    /**
     * Any transport error, null body, unsuccessful result or null user ends up in onFailure.
     */
    private void requestLogin() {
        RetrofitClient.createService(UserApi.class)
                .getCurrentUser()
                .enqueue(new Callback<GenericResponse<UserInfo>>() {
                    @Override
                    public void onFailure(Call<GenericResponse<UserInfo>> call, Throwable t) {
                        // Starts the login screen with the application context before the
                        // finishing check, so it opens even if the splash is already finishing.
                        // The toast and finish only run while the splash is still alive.
                        LoginCherryActivity.start(MeetCherryApp.getContext());
                        if(!isFinishing()){
                            showToastRes(R.string.login_failed_text);
                            finish();
                        }
                    }

                    @Override
                    public void onResponse(Call<GenericResponse<UserInfo>> call, Response<GenericResponse<UserInfo>> response) {
                        GenericResponse<UserInfo> body = response.body();
                        if (body == null || !body.isSuccess() || body.result == null) {
                            // Reuses the failure path with a plain Throwable, so every bad
                            // response leads to the login screen the same way.
                            onFailure(call, new Throwable());
                            return;
                        }
                        UserInfo bean = body.result;
                        UserSession.loginUser(bean);
                        MessageSender.connect(bean.getRongCloudTk());
                        SeduceManager.Companion.init();
                        SeduceManager.Companion.start();
                        EventBusHelper.postInteger(3);
                        // Marks the guide shown before leaving, so the next launch goes straight
                        // to main from onFinish.
                        UserSession.markGuideShown();

                        goToMain();
                        // Main is started in every case; the success toast and finish only run if
                        // the splash is not already finishing.
                        if(isFinishing()){
                          return;
                        }
                        showToastRes(R.string.login_suc_text);
                        finish();
                    }
                });
    }

    /**
     * Scales the background to 1.5x over 3000 ms, so the zoom ends about a second before the 4000
     * ms countdown finishes.
     */
    private void startScaleAnimation() {
        bgImage.animate()
                .scaleX(1.5f)
                .scaleY(1.5f)
                .setDuration(3000)
                .start();
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainCherryActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initViews();
        startScaleAnimation();
        countDownTimer.start();
        EventTracker.reportPageShow("splash_p");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending onFinish. Nulling the field means the guard skips cancel on
        // any later pass.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        bgImage.clearAnimation();
    }
}
