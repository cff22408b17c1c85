/*
 * Collects feedback text and a contact email, checks both on the device, and posts them with
 * UserApi.sendFeedback. Taps on the back icon and the send button both arrive in onClick, which is
 * the only place a send starts. The request runs asynchronously, and its callbacks check
 * isUnavailable before they touch any view. A loading indicator covers the request, and the inputs
 * are emptied only after the server reports success.
 */
package com.drarivel.chat.ui.my;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.model.BaseResponse;
import com.drarivel.chat.ui.BaseContainerFragment;
import com.drarivel.video.R;

import common.util.statusbar.StatusBarTinter;

import java.util.regex.Pattern;

import retrofit2.Call;

public class FeedbackFragment extends BaseContainerFragment implements View.OnClickListener {

    private View rootView;
    private ImageView backIcon;
    private EditText contentInput;
    private EditText emailInput;
    private View sendButton;

    public static boolean isValidEmail(String value) {
        String pattern = "^([a-z0-9A-Z]+[-|.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.matches(pattern, value.trim());
    }

    private void hideKeyboard() {
        if (container == null || container.isFinishing()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) container.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Every view in the window shares the same window token, so the email field's token
            // hides the keyboard wherever the focus is.
            imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == backIcon) {
            hideKeyboard();
            startDefaultAnim();
        } else if (v == sendButton) {
            // The content is trimmed, so text made only of spaces counts as empty. The email is
            // checked untrimmed: "   " passes the emptiness check but then fails isValidEmail, and
            // the untrimmed text is what gets sent.
            String content = contentInput.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                showToastRes(R.string.meet_input_content_error_text);
                return;
            }

            String email = emailInput.getText().toString();
            if (TextUtils.isEmpty(email)) {
                showToastRes(R.string.meet_feedback_input_hint);
                return;
            }
            if (!isValidEmail(email)) {
                showToastRes(R.string.meet_email_format_error);
                return;
            }

            // Both callbacks dismiss this indicator unless the fragment has become unavailable by
            // the time the reply arrives.
            showLoading();
            UserApi userApi = RetrofitClient.createService(UserApi.class);
            Call<BaseResponse> call = userApi.sendFeedback(email, content);
            call.enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call,
                                       retrofit2.Response<BaseResponse> response) {
                    if (isUnavailable()) {
                        return;
                    }
                    // A refused request is a failure: the typed text stays.
                    if (response.body() == null || !response.body().isSuccess()) {
                        onFailure(call, new Throwable());
                        return;
                    }

                    dismissLoading();

                    contentInput.setText("");
                    // Both fields are cleared once the server accepts it, so the same text is not
                    // sent twice.
                    emailInput.setText("");
                    showToastRes(R.string.meet_feed_back_fragment_show_text);
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    if (isUnavailable()) {
                        return;
                    }

                    dismissLoading();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inside this method the ViewGroup parameter hides the inherited container field, so
        // this.container is needed to reach the hosting activity's status bar and window.
        // ADJUST_PAN keeps the layout size and moves the window so the focused field stays visible
        // above the keyboard.
        StatusBarTinter.setStatusBarColor(this.container, Color.LTGRAY);
        this.container.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        rootView = inflater.inflate(R.layout.meet_my_feed_back_fragment, container, false);
        backIcon = rootView.findViewById(R.id.back_icon);
        contentInput = rootView.findViewById(R.id.input_content);
        emailInput = rootView.findViewById(R.id.input_email);
        sendButton = rootView.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        return rootView;
    }

}
