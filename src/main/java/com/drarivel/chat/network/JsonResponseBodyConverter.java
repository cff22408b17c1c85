/*
 * Retrofit response converter that reads the body once as a string and parses it twice: first as
 * BaseResponse to react to session and trial fields, then as the type the call expects.
 */
package com.drarivel.chat.network;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.BaseResponse;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.video.R;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit2.Converter;

public class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
  private final Gson gson;
  private final Type type;

  JsonResponseBodyConverter(Gson gson, Type type) {
    this.gson = gson;
    this.type = type;
  }

  @Override public T convert(ResponseBody value) throws IOException {
    // string() consumes the body, so the text is kept and reused for both parses.
    String response = value.string();
    BaseResponse simpleResponse = gson.fromJson(response, BaseResponse.class);
    // Only runs while an auth key exists, so after logout clears the session, later kicked or
    // expired responses do not reopen login again.
    if ((simpleResponse.isKickedOut() || simpleResponse.isExpire())
            && !TextUtils.isEmpty(UserSession.getAuthKey())) {
        // Login opens from the top activity when there is one, else from the application context.
        final Context topActivity = ActivityStack.getTopActivity();

        LoginCherryActivity.start(topActivity == null ? MeetCherryApp.getInstance() : topActivity);

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MeetCherryApp.getInstance(), R.string.login_need_re_login_text, Toast.LENGTH_SHORT).show();
            }
        });
        UserSession.logout();
    }
    if (simpleResponse.message != null) {
      // Any response carrying a message updates the trial expiry, whatever type the call expects.
      TrialManager.getInstance().updateExpiry(simpleResponse.message.detail);
    }

    return gson.fromJson(response, type);
  }
}
