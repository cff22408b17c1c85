/*
 * Builds the settings screen and keeps its time switch and shown time range in step with the
 * values held in UserSession. Turning the switch on opens a dialog whose four hour and minute
 * fields are checked as the user types; OK saves them to UserSession and enables the range, while
 * turning the switch off only clears the flag. The account button either signs out at once or
 * first shows the user's id and password. Sign-out clears two stored preferences, calls the server
 * and, on success, resets the session and opens the login screen.
 */
package com.drarivel.chat.ui.my;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.ServerException;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.BaseResponse;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.ui.BaseContainerFragment;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.ui.widget.DialogViewHolder;
import com.drarivel.chat.utils.Logger;
import com.drarivel.video.R;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for its own views; onClick tells them apart by identity, so each
 * field must hold the exact view registered in onCreateView.
 */
public class MySettingFragment extends BaseContainerFragment implements View.OnClickListener {
    private View rootView;
    private ImageView backIcon;
    private RadioButton timeSwitch;
    private TextView durationText;
    private TextView loginButton;
    private View aboutView;
    /**
     * Copy of UserSession.isTimeDurationEnabled() as of the last refreshTimeSwitch call; onClick
     * reads it to decide whether a tap opens the time dialog or turns the range off.
     */
    private boolean timeSwitchOn;
    /**
     * True while any of the four fields in the time dialog is empty or out of range.
     * bindTimeInputs and its watchers write it and the OK handler reads it, so it belongs to
     * whichever dialog was bound last.
     */
    private boolean timeInputError = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.meet_my_setting_fragment, container, false);
        backIcon = rootView.findViewById(R.id.back_icon);
        timeSwitch = rootView.findViewById(R.id.time_switch);
        durationText = rootView.findViewById(R.id.time_duration);
        loginButton = rootView.findViewById(R.id.userid_login_button);
        aboutView = rootView.findViewById(R.id.about);
        aboutView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        timeSwitch.setOnClickListener(this);
        // Baby accounts get no time range row, but the switch views are still looked up and
        // refreshed below while hidden.
        if (UserSession.isBaby()) {
            rootView.findViewById(R.id.time_layout).setVisibility(View.GONE);
        }
        // Loads the stored flag and range so the switch and text match UserSession before the view
        // is returned.
        refreshTimeSwitch();
        return rootView;
    }

    /**
     * Each field keeps its own error flag in a one-element array, so the anonymous watchers, which
     * can only capture effectively final locals, can still update it. On every edit a watcher
     * recomputes timeInputError from all four flags, tints the tip red or gray and swaps only its
     * own field's background. A null holder leaves everything untouched.
     */
    private void bindTimeInputs(DialogViewHolder holder) {
        if (holder == null) {
            return;
        }

        TextView descTip = (TextView) holder.getView(R.id.desc_tip);
        EditText startHourInput = (EditText) holder.getView(R.id.start_hour);
        EditText startMinuteInput = (EditText) holder.getView(R.id.start_minute);
        EditText endHourInput = (EditText) holder.getView(R.id.end_hour);
        EditText endMinuteInput = (EditText) holder.getView(R.id.end_minute);
        // A new dialog starts from the stored values, which are valid.
        timeInputError = false;

        // The text is set before any watcher is attached, so these stored values trigger no checks
        // and all four flags start false.
        startHourInput.setText(formatTwoDigits(UserSession.getOrderTimeStartHour()));
        startMinuteInput.setText(formatTwoDigits(UserSession.getOrderTimeStartMinute()));
        endHourInput.setText(formatTwoDigits(UserSession.getOrderTimeEndHour()));
        endMinuteInput.setText(formatTwoDigits(UserSession.getOrderTimeEndMinute()));

        final boolean[] startHourError = new boolean[]{false};
        final boolean[] startMinuteError = new boolean[]{false};
        final boolean[] endHourError = new boolean[]{false};
        final boolean[] endMinuteError = new boolean[]{false};

        startHourInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field is flagged like an out-of-range one (-1), so OK never parses it.
                int number = TextUtils.isEmpty(s.toString()) ? -1 : Integer.parseInt(s.toString());
                // Hours 0 to 23 pass.
                startHourError[0] = (number < 0 || number > 23);
                // Taken from all four flags, not just this field, so fixing one field does not
                // hide an error on another: with start hour 24 and end minute 70, changing the
                // hour to 10 still leaves the tip red.
                timeInputError = startHourError[0]
                        || startMinuteError[0]
                        || endHourError[0]
                        || endMinuteError[0];
                descTip.setTextColor(container.getResources()
                        .getColor(timeInputError ? R.color.color_FE6969 : R.color.color_7A8FAC));
                startHourInput.setBackground(container.getResources().getDrawable(startHourError[0]
                        ? R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        startMinuteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int number = TextUtils.isEmpty(s.toString()) ? -1 : Integer.parseInt(s.toString());
                // Minutes 0 to 59 pass.
                startMinuteError[0] = (number < 0 || number > 59);
                timeInputError = startHourError[0]
                        || startMinuteError[0]
                        || endHourError[0]
                        || endMinuteError[0];
                descTip.setTextColor(container.getResources()
                        .getColor(timeInputError ? R.color.color_FE6969 : R.color.color_7A8FAC));
                startMinuteInput.setBackground(container.getResources().getDrawable(startMinuteError[0]
                        ? R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        endHourInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int number = TextUtils.isEmpty(s.toString()) ? -1 : Integer.parseInt(s.toString());
                // Same 0 to 23 range as the start hour.
                endHourError[0] = (number < 0 || number > 23);
                timeInputError = startHourError[0]
                        || startMinuteError[0]
                        || endHourError[0]
                        || endMinuteError[0];
                descTip.setTextColor(container.getResources()
                        .getColor(timeInputError ? R.color.color_FE6969 : R.color.color_7A8FAC));
                endHourInput.setBackground(container.getResources().getDrawable(endHourError[0]
                        ? R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        endMinuteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int number = TextUtils.isEmpty(s.toString()) ? -1 : Integer.parseInt(s.toString());
                // Same 0 to 59 range as the start minute.
                endMinuteError[0] = (number < 0 || number > 59);
                timeInputError = startHourError[0]
                        || startMinuteError[0]
                        || endHourError[0]
                        || endMinuteError[0];
                descTip.setTextColor(container.getResources()
                        .getColor(timeInputError ? R.color.color_FE6969 : R.color.color_7A8FAC));
                endMinuteInput.setBackground(container.getResources().getDrawable(endMinuteError[0]
                        ? R.drawable.input_time_red_error_bg : R.drawable.input_time_gray_bg));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Pads to width two with spaces, then turns every space into a zero: 7 becomes "07" and 15
     * stays "15". Values of three or more digits are not cut, and -1 keeps its sign as "-1".
     */
    private String formatTwoDigits(int value) {
        return String.format("%2d", value).replace(" ", "0");
    }

    /**
     * Re-reads the enabled flag into timeSwitchOn and the RadioButton, then redraws the range
     * text; call it after any change to the flag or the times in UserSession.
     */
    private void refreshTimeSwitch() {
        timeSwitchOn = UserSession.isTimeDurationEnabled();
        timeSwitch.setChecked(timeSwitchOn);
        refreshTimeDuration();
    }

    /**
     * Shows the stored range as "HH : MM - HH : MM", so 9:05 to 18:30 appears as "09 : 05 - 18 :
     * 30". The text is redrawn even while the switch is off.
     */
    private void refreshTimeDuration() {
        String startTime = formatTwoDigits(UserSession.getOrderTimeStartHour())
                + " : "
                + formatTwoDigits(UserSession.getOrderTimeStartMinute());
        String endTime = formatTwoDigits(UserSession.getOrderTimeEndHour())
                + " : "
                + formatTwoDigits(UserSession.getOrderTimeEndMinute());
        durationText.setText(startTime +" - " + endTime);
    }

    /**
     * Centered, cancelable dialog at 80% of the width with 0.6 dim that shows the current user's
     * id and password. With no current user, the two text views keep their layout text.
     */
    private void showLoginExitDialog() {
        CherryDialog.Builder builder = new CherryDialog.Builder(container);
        builder.setLayoutRes(R.layout.meet_dialog_login_exit);
        builder.setWidthRatio(0.8f);
        builder.setGravity(Gravity.CENTER);
        builder.setDimAmount(0.6f);
        builder.setCancelable(true);
        builder.setOnDismissListener(dialog -> {

        });
        builder.setOnBindListener(new CherryDialog.OnBindListener() {
            @Override
            public void onBind(DialogViewHolder holder) {
                UserInfo userInfo = UserSession.getCurrentUser();
                if (userInfo != null) {
                    holder.setText(R.id.user_id,
                            MeetCherryApp.getInstance().getString(R.string.meet_dialog_show_user_id)
                                    + " " + userInfo.getUserId());
                    holder.setText(R.id.user_password,
                            MeetCherryApp.getInstance().getString(R.string.meet_dialog_show_user_password)
                            + " " + userInfo.getPassword());
                }
            }
        });
        builder.setClickViewIds(R.id.btn_cancel, R.id.btn_ok);
        builder.setOnButtonClickListener(new CherryDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(DialogViewHolder holder, View view, CherryDialog dialog) {
                // Any button other than OK only closes the dialog.
                if (view.getId() == R.id.btn_ok) {
                    signOut();
                }
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * The fields are filled and checked by bindTimeInputs when the dialog binds. While
     * timeInputError is set, OK shows a toast and returns before dismiss, so the dialog stays open
     * for correction.
     */
    private void showSetOrderTimeDialog() {
        CherryDialog.Builder builder = new CherryDialog.Builder(container);
        builder.setLayoutRes(R.layout.meet_dialog_set_order_time);
        builder.setWidthRatio(0.8f);
        builder.setGravity(Gravity.CENTER);
        builder.setDimAmount(0.6f);
        builder.setCancelable(true);
        builder.setOnDismissListener(dialog -> Logger.logInfo(TAG, "login dialog dismiss"));
        builder.setOnBindListener(new CherryDialog.OnBindListener() {
            @Override
            public void onBind(DialogViewHolder holder) {
                bindTimeInputs(holder);
            }
        });
        builder.setClickViewIds(R.id.btn_cancel, R.id.btn_ok);
        builder.setOnButtonClickListener(new CherryDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(DialogViewHolder holder, View view, CherryDialog dialog) {
                if (view.getId() == R.id.btn_ok) {
                    if (timeInputError) {
                        showToastRes(R.string.meet_set_order_time_input_error_text);
                        return;
                    }
                    EditText startHourInput = (EditText) holder.getView(R.id.start_hour);
                    EditText startMinuteInput = (EditText) holder.getView(R.id.start_minute);
                    EditText endHourInput = (EditText) holder.getView(R.id.end_hour);
                    EditText endMinuteInput = (EditText) holder.getView(R.id.end_minute);
                    // Parsing is reached only when all four flags are clear, and a flag is cleared
                    // only for a non-empty value inside its range.
                    UserSession.setOrderTimeStartHour(Integer.parseInt(startHourInput.getText().toString()));
                    UserSession.setOrderTimeStartMinute(Integer.parseInt(startMinuteInput.getText().toString()));
                    UserSession.setOrderTimeEndHour(Integer.parseInt(endHourInput.getText().toString()));
                    UserSession.setOrderTimeEndMinute(Integer.parseInt(endMinuteInput.getText().toString()));
                    // Saving times always turns the range on, matching the switch tap that opened
                    // this dialog.
                    UserSession.setTimeDurationEnabled(true);
                }
                // Both OK and Cancel land here, so the RadioButton again shows the stored flag;
                // after Cancel nothing was saved and the switch returns to off.
                refreshTimeSwitch();
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Only a successful HTTP response whose body reports success logs the analytics event, clears
     * the session, resets SeduceManager and opens the login screen. An empty body, a server error
     * or a non-2xx status goes to onFailure, which hides the loading view and shows the error
     * toast.
     */
    private void signOut() {
        showLoading();
        // These writes happen before the request is sent, so the two entries stay overwritten even
        // if sign-out then fails.
        PrefStore.putString("cr_k_s_u_id", "");
        PrefStore.putString("cr_k_s_u_p", "");
        RetrofitClient.createService(UserApi.class).signOut().enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                dismissLoading();
                if (response.isSuccessful()) {
                    BaseResponse baseData = response.body();
                    if (baseData != null && baseData.isSuccess()) {
                        HashMap<String, String> params = new HashMap<>();
                        // Read before UserSession.logout() below, so the event still carries the
                        // user id.
                        params.put("cr_k_us", UserSession.getUserId());
                        EventTracker.reportEvent("cr_k_login_o",  params);
                        UserSession.logout();
                        SeduceManager.Companion.reset();
                        LoginCherryActivity.start((Context) container);
                        showToastRes(R.string.meet_sign_out_success);
                        startDefaultAnim();
                    } else {
                        // A null body becomes a plain Throwable and a server error becomes a
                        // ServerException, but onFailure ignores its Throwable and shows the same
                        // toast either way.
                        onFailure(call, baseData == null
                                ? new Throwable()
                                : new ServerException(baseData.getErrorCode(), baseData.getErrorMessage()));
                    }
                } else {
                    onFailure(call, new Throwable());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                dismissLoading();
                showToastRes(R.string.meet_sign_out_error);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view == backIcon) {
            startDefaultAnim();
        } else if (view == timeSwitch) {
            if (!timeSwitchOn) {
                showSetOrderTimeDialog();
            } else {
                UserSession.setTimeDurationEnabled(false);
                refreshTimeSwitch();
            }
        } else if (view == aboutView) {
            MEContainerCherryActivity.startFragment(getActivity(), AboutFragment.class, null);
        } else if (view == loginButton) {
            // Accounts with a third-party id, or with no active VIP and a balance of zero or less,
            // sign out directly; all others first see their id and password.
            if (UserSession.hasThirdPartyId() || (!UserSession.isVipActive() && UserSession.getBalance() <= 0)) {
                signOut();
            } else {
                showLoginExitDialog();
            }
        }
    }
}
