/*
 * Lets the user change the nickname and saves it through UserApi.updateUser. onCreateView fills
 * the input with the current nickname and gives it focus. Pressing the keyboard's Done action runs
 * the length check and starts the request. A successful reply replaces the stored user while
 * keeping its tokens, then closes the screen; any other outcome shows an error toast.
 */
package com.drarivel.chat.ui.my;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.ui.BaseContainerFragment;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.video.R;

import retrofit2.Call;

public class NickNameEditFragment extends BaseContainerFragment implements View.OnClickListener {

    private View rootView;
    private ImageView backIcon;
    private EditText nicknameInput;
    private ImageView clearIcon;
    private UserInfo user;

    /**
     * Only the second updateUser argument carries a value here; the avatar screen fills only the
     * first. The loading indicator is dismissed as soon as any response arrives. A null body, a
     * reported failure or a missing result is passed to onFailure, which dismisses the indicator
     * again and shows the error toast on the UI thread.
     */
    private void updateNickname(String nickname) {
        showLoading();
        UserApi userApi = RetrofitClient.createService(UserApi.class);
        Call<GenericResponse<UserInfo>> call = userApi.updateUser("", nickname);
        call.enqueue(new retrofit2.Callback<GenericResponse<UserInfo>>() {
            @Override
            public void onResponse(retrofit2.Call<GenericResponse<UserInfo>> call, retrofit2.Response<GenericResponse<UserInfo>> response) {

                dismissLoading();

                GenericResponse<UserInfo> body = response.body();
                if (body != null && body.isSuccess() && body.result != null) {
                    UserSession.saveUserKeepingTokens(body.result, false);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastRes(R.string.meet_change_nickname_suc_text);
                            startDefaultAnim();
                        }
                    });
                    return;
                }
                onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(retrofit2.Call<GenericResponse<UserInfo>> call, Throwable t) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showToastRes(R.string.meet_change_nickname_error_text);
                    }
                });
            }
        });
    }

    private void checkNicknameAndSave() {
        final String nickname = nicknameInput.getText().toString();
        // The length counts the untrimmed text, so spaces count too. Lengths 3 through 17 are
        // accepted: "abc" passes, while "ab" and an 18-character name both fail with a toast.
        int length = nickname.length();
        if (length < 3 || length > 17) {
            showToastRes(R.string.meet_edit_nick_name_error);
            return;
        }
        updateNickname(nickname);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == backIcon) {
            startDefaultAnim();
        } else if (v == clearIcon) {
            // Only empties the field; nothing is saved until Done is pressed with a valid length.
            nicknameInput.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.meet_my_edit_nick_fragment, container, false);
        backIcon = rootView.findViewById(R.id.back_icon);
        nicknameInput = rootView.findViewById(R.id.input_user_name);
        clearIcon = rootView.findViewById(R.id.clear_user_name);
        clearIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        nicknameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions are ignored. Returning false leaves the event to the
                // default handling, so the keyboard still behaves as usual after Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkNicknameAndSave();
                }
                return false;
            }
        });

        // If no user is stored, the input starts empty.
        user = UserSession.getCurrentUser();
        if (user != null) {
            nicknameInput.setText(user.getNickName());
        }
        nicknameInput.requestFocus();

        return rootView;
    }

}
