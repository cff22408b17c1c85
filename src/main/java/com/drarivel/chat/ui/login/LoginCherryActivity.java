/*
 * Runs the sign-in screen. A guest or stored-credential button, an account dialog, and optional
 * Google and Facebook buttons each send a request through UserApi, and every successful response
 * ends in onLoginSuccess. That method stores the session, starts messaging, opens the main screen
 * and closes this one. One loading dialog is built on first use, shown before a request and hidden
 * in its callbacks. Facebook results come back through onActivityResult into the CallbackManager
 * that setupFacebookLogin creates, and Google results through GoogleSignInHelper. The close button
 * and the back key behave differently depending on whether a user is already logged in.
 */
package com.drarivel.chat.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.ViewIds;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.config.AppConfig;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.SeduceManager;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.network.GoogleSignInHelper;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.BaseCherryActivity;
import com.drarivel.chat.ui.MainCherryActivity;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.ui.widget.DialogViewHolder;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.ClickUtils;
import com.drarivel.chat.utils.MainThread;
import com.drarivel.video.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.text.Charsets;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class LoginCherryActivity extends BaseCherryActivity {

    /**
     * Shared launcher behind the static start overloads; its constructor is private, so this is
     * the only instance.
     */
    public static final LoginCherryActivity.Launcher LAUNCHER = new Launcher();

    /**
     * These four tags are sent to bindThirdParty as the provider type and compared with equals in
     * trackLogin to choose the analytics label.
     */
    private final String facebookType;
    private final String googleType;
    private final String guestType;
    private final String idType;
    /**
     * Stays null unless a Facebook app id is configured, which is why onActivityResult checks it
     * before forwarding.
     */
    private CallbackManager callbackManager;
    /**
     * Built on the first showLoadingDialog call and reused afterwards; the guest and account
     * callbacks dismiss it without a null check, which holds only because both flows call
     * showLoadingDialog before enqueuing.
     */
    private CherryDialog loadingDialog;
    /**
     * Raw map from boxed view id to View, filled lazily by findCachedView.
     */
    private HashMap viewCache;

    public LoginCherryActivity() {
        this.googleType = "GOOGLE";
        this.facebookType = "FB";
        this.guestType = "GUEST";
        this.idType = "ID";
    }

    /**
     * Chooses between a guest login and a stored-account login based on the two preference values,
     * and shows the loading dialog in either branch.
     */
    private final void autoLogin() {
        String storedId = PrefStore.getString("cr_k_s_u_id", "");
        String storedPassword = PrefStore.getString("cr_k_s_u_p", "");
        // The guest request is made only when both stored values are empty; if just one is empty,
        // the code takes the decode path and logs in with an empty id or password.
        if (TextUtils.isEmpty(storedId) && TextUtils.isEmpty(storedPassword)) {
            showLoadingDialog();
            RetrofitClient.createService(UserApi.class).getCurrentUser().enqueue(new Callback<GenericResponse<UserInfo>>() {
                @Override
                public void onFailure(Call<GenericResponse<UserInfo>> call, Throwable t) {
                    // Marshals to the main thread before touching the dialog and showing a toast.
                    MainThread.post(new Runnable() {
                        @Override
                        public final void run() {
                            LoginCherryActivity.this.loadingDialog.dismiss();
                            Toast.makeText(LoginCherryActivity.this, getResources().getString(R.string.login_failed_text), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call<GenericResponse<UserInfo>> call, Response<GenericResponse<UserInfo>> response) {
                    GenericResponse<UserInfo> body = response.body();
                    // Success needs a non-null body, isSuccess and a result; anything else goes
                    // through onFailure with a blank Throwable, so the user always sees the same
                    // failure toast.
                    if (body != null && body.isSuccess() && body.result != null) {
                        onLoginSuccess(body.result);
                        // A login through getCurrentUser is always reported as the guest type.
                        trackLogin(guestType, body.result.getUserId());
                        return;
                    }
                    onFailure(call, new Throwable());
                }
            });
            return;
        }
        // Stored credentials are Base64-encoded
        byte[] decodedId = Base64.decode(storedId, Base64.DEFAULT);
        String userId = new String(decodedId, Charsets.UTF_8);
        byte[] decodedPassword = Base64.decode(storedPassword, Base64.DEFAULT);
        loginWithAccount(userId, new String(decodedPassword, Charsets.UTF_8));
    }

    public static final void start(Activity activity) {
        LAUNCHER.start(activity);
    }

    public static final void start(Context context) {
        LAUNCHER.start(context);
    }

    /**
     * Maps the provider tag to a label, for example "FB" gives "cr_type_fb" and "ID" gives
     * "cr_type_id"; "GUEST" and any unrecognised tag both fall through to "cr_type_guest".
     */
    private final void trackLogin(String loginType, String userId) {
        Map<String, String> params = new HashMap<>();
        params.put("cr_k_us", userId);
        params.put("cr_type_login", this.facebookType.equals(loginType) ? "cr_type_fb" : this.googleType.equals(loginType) ? "cr_type_google" : this.idType.equals(loginType) ? "cr_type_id" : "cr_type_guest");
        EventTracker.reportEvent("cr_k_login_s", params);
    }

    /**
     * Looks up each id with findViewById once and returns the cached View afterwards; a null
     * lookup is stored, reads back as null and is looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Does nothing if the dialog was never built or is already hidden, so callers may call it more
     * than once.
     */
    private final void hideLoadingDialog() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Every result goes to the Facebook callback manager (when set up) and then to
     * GoogleSignInHelper, so both sign-in flows rely on this forwarding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackManager manager = this.callbackManager;
        if (manager != null) {
            manager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        GoogleSignInHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With no logged-in user there is no screen to go back to, so the whole app exits instead.
        if (!UserSession.isLoggedIn()) {
            ActivityStack.exitApp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        findCachedView(ViewIds.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginCherryActivity.this.finish();
            }
        });
        // The close button is hidden while logged out, matching the back-key rule, so a logged-out
        // user cannot simply dismiss this screen.
        if (!UserSession.isLoggedIn()) {
            findCachedView(ViewIds.close_btn).setVisibility(View.GONE);
        } else {
            findCachedView(ViewIds.close_btn).setVisibility(View.VISIBLE);
        }
        findCachedView(ViewIds.free_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Drops repeated taps that arrive too quickly, so that two sign-in flows are not
                // started.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                showMessage("gl");
                // Play services must report SUCCESS before sign-in starts; on any other status
                // only a toast is shown and the loading dialog never appears.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(LoginCherryActivity.this) != ConnectionResult.SUCCESS) {
                    showToastRes(R.string.meet_google_service_can_not_run);
                    return;
                }
                showLoadingDialog();
                GoogleSignInHelper.getInstance().signIn(LoginCherryActivity.this, new GoogleSignInHelper.SignInCallback() {
                    @Override
                    public void onError(String msg) {
                        showToast(getResources().getString(R.string.login_failed_text));
                        hideLoadingDialog();
                    }

                    @Override
                    public void onSuccess(String id, String token) {
                        // The loading dialog stays up until loginWithThirdParty's callback hides
                        // it.
                        loginWithThirdParty(googleType, id, token);
                    }
                });
            }
        });
        findCachedView(ViewIds.exclusion_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                autoLogin();
            }
        });
        // An existing session hides the guest button, so only account or third-party logins are
        // offered.
        if (UserSession.isLoggedIn()) {
            findCachedView(ViewIds.exclusion_button).setVisibility(View.GONE);
            UserInfo currentUser = UserSession.getCurrentUser();
            if (!TextUtils.isEmpty(currentUser.getFacebook())) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    accessToken.isExpired();
                }
            }
        }
        setupAccountLogin();
        // Each provider button is shown only when its config id is non-empty, and Facebook's
        // callbacks are wired up only in that case.
        boolean noFacebookAppId = TextUtils.isEmpty(AppConfig.getInstance().facebookAppId);
        boolean noGoogleClientId = TextUtils.isEmpty(AppConfig.getInstance().googleClientId);
        if (noFacebookAppId) {
            findCachedView(ViewIds.match_button).setVisibility(View.GONE);
        } else {
            findCachedView(ViewIds.match_button).setVisibility(View.VISIBLE);
            setupFacebookLogin();
        }
        if (noGoogleClientId) {
            findCachedView(ViewIds.free_message).setVisibility(View.GONE);
            return;
        }
        findCachedView(ViewIds.free_message).setVisibility(View.VISIBLE);
    }

    private final void setupAccountLogin() {
        // A one-element array lets the anonymous listener flip the flag; the same array is shared
        // by every dialog opened from this button.
        final boolean[] passwordVisible = {false};
        findCachedView(ViewIds.userid_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                showMessage("us");
                CherryDialog.Builder builder = new CherryDialog.Builder(LoginCherryActivity.this);
                builder.setLayoutRes(R.layout.meet_dialog_login);
                builder.setWidthRatio(0.8F);
                builder.setGravity(Gravity.CENTER);
                builder.setDimAmount(0.6F);
                // The dialog cannot be cancelled, so close_icon is the only way to leave it
                // without logging in.
                builder.setCancelable(false);
                builder.setOnBindListener(new PasswordHideBinder());
                // Only these ids reach onButtonClickListener, so a new button in the layout must
                // be added here as well as to the switch.
                builder.setClickViewIds(R.id.close_show_icon, R.id.close_icon, R.id.send_btn);
                builder.setOnButtonClickListener(new CherryDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(DialogViewHolder viewHolder, View clickedView, CherryDialog dialog) {
                        switch (clickedView.getId()) {
                            case R.id.close_icon:
                                dialog.dismiss();
                                break;
                            case R.id.close_show_icon: {
                                // XOR with true toggles the flag, and the icon and the
                                // transformation method are then both set from the new value.
                                passwordVisible[0] ^= true;
                                viewHolder.setImageResource(R.id.close_show_icon,
                                        passwordVisible[0] ? R.drawable.meet_login_show_password_icon
                                                : R.drawable.meet_login_close_password_icon);
                                EditText passwordEdit = (EditText) viewHolder.getView(R.id.input_password);
                                passwordEdit.setTransformationMethod(passwordVisible[0] ? HideReturnsTransformationMethod.getInstance()
                                        : PasswordTransformationMethod.getInstance());
                                break;
                            }
                            case R.id.send_btn: {
                                EditText useridEdit = (EditText) viewHolder.getView(R.id.input_user_id);
                                EditText passEdit = (EditText) viewHolder.getView(R.id.input_password);
                                // Both values are trimmed and must be non-empty; otherwise an
                                // input-error toast is shown and no request is sent.
                                String userId = useridEdit.getText().toString().trim();
                                String password = passEdit.getText().toString().trim();
                                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
                                    loginWithAccount(userId, password);
                                    // The dialog is not dismissed here; it remains open until
                                    // onLoginSuccess finishes the activity or the user closes it.
                                    break;
                                }
                                showToast(getResources().getString(R.string.meet_login_dialog_send_error_input));
                                return;
                            }
                            default:
                                break;
                        }
                    }
                });
                builder.build().show();
            }
        });
    }

    /**
     * Exchanges a provider id and token for a UserInfo, where type is googleType or facebookType,
     * and shows its own failure toast.
     */
    private final void loginWithThirdParty(final String type, String id, String token) {
        RetrofitClient.createService(UserApi.class).bindThirdParty(type, id, token).enqueue(new Callback<GenericResponse<UserInfo>>() {
            @Override
            public void onFailure(Call<GenericResponse<UserInfo>> call, Throwable t) {
                showToast(getResources().getString(R.string.login_failed_text));
                hideLoadingDialog();
            }

            @Override
            public void onResponse(Call<GenericResponse<UserInfo>> call, Response<GenericResponse<UserInfo>> response) {
                // The dialog is hidden before the body is checked, and a failed body then calls
                // onFailure, which hides it again; hideLoadingDialog's isShowing check makes the
                // second call harmless.
                hideLoadingDialog();
                GenericResponse<UserInfo> body = response.body();
                if (body != null && body.isSuccess() && body.result != null) {
                    onLoginSuccess(body.result);
                    showMessage(type + "_SC");
                    trackLogin(type, body.result.getUserId());
                    return;
                }
                onFailure(call, new Exception("third loging response no success"));
            }
        });
    }

    /**
     * The session is stored first so that UserSession reflects the login before the auth key, the
     * event and SeduceManager are started.
     */
    private final void onLoginSuccess(UserInfo userInfo) {
        UserSession.loginUser(userInfo);
        MessageSender.setAuthKey(userInfo.getAuthKey());
        EventBusHelper.postInteger(3);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_suc_text), Toast.LENGTH_SHORT).show();
        SeduceManager.Companion.init();
        SeduceManager.Companion.start();
        // The main screen is started and this activity is then finished, which removes the login
        // screen from the back stack.
        startActivity(new Intent(this, MainCherryActivity.class));
        finish();
    }

    private final void setupFacebookLogin() {
        // The application id is set before sdkInitialize, and the callback manager is created
        // before registerCallback; onActivityResult needs that manager to deliver the LoginResult.
        FacebookSdk.setApplicationId(AppConfig.getInstance().facebookAppId);
        FacebookSdk.sdkInitialize(this);
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                // Cancel and error both give the same generic failure toast, and no loading dialog
                // is shown on the Facebook path before the token exchange.
                showToast(getResources().getString(R.string.login_failed_text));
            }

            @Override
            public void onError(FacebookException exception) {
                showToast(getResources().getString(R.string.login_failed_text));
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                // The Facebook user id and access token are passed on to the same bind call that
                // Google uses.
                loginWithThirdParty(facebookType, accessToken.getUserId(), loginResult.getAccessToken().getToken());
            }
        });
        findCachedView(ViewIds.match_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                showMessage("fb");
                // Asks only for the public_profile read permission.
                LoginManager.getInstance().logInWithReadPermissions(LoginCherryActivity.this, Arrays.asList("public_profile"));
            }
        });
    }

    /**
     * Builds a fixed 300 by 300, non-cancelable dialog once and reuses it for every request.
     */
    protected final void showLoadingDialog() {
        if (this.loadingDialog == null) {
            CherryDialog.Builder builder = new CherryDialog.Builder(this);
            builder.setLayoutRes(R.layout.meet_dialog_loading);
            builder.setWidth(300);
            builder.setHeight(300);
            builder.setCancelable(false);
            this.loadingDialog = builder.build();
        }
        // The isShowing check keeps repeated calls from showing the dialog twice.
        if (!this.loadingDialog.isShowing()) {
            this.loadingDialog.show();
        }
    }

    private final void showMessage(String message) {
    }

    /**
     * Shared by the stored-credential path in autoLogin and by the account dialog's send button.
     */
    private final void loginWithAccount(String userId, String password) {
        showLoadingDialog();
        RetrofitClient.createService(UserApi.class).login(userId, password).enqueue(new Callback<GenericResponse<UserInfo>>() {
            @Override
            public void onFailure(Call<GenericResponse<UserInfo>> call, Throwable t) {
                LoginCherryActivity.this.loadingDialog.dismiss();
                Toast.makeText(LoginCherryActivity.this, getResources().getString(R.string.login_failed_text), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<GenericResponse<UserInfo>> call, Response<GenericResponse<UserInfo>> response) {
                LoginCherryActivity.this.loadingDialog.dismiss();
                GenericResponse<UserInfo> body = response.body();
                if (body != null && body.isSuccess() && body.result != null) {
                    onLoginSuccess(body.result);
                    showMessage("USER_SC");
                    trackLogin(idType, body.result.getUserId());
                    return;
                }
                // A password error gets its own toast and returns early, so the generic failure
                // toast is not shown as well.
                if (body != null && body.isPassError()) {
                    Toast.makeText(LoginCherryActivity.this, getResources().getString(R.string.login_pass_error_failed_text), Toast.LENGTH_SHORT).show();
                    return;
                }
                onFailure(call, new Throwable());
            }
        });
    }

    public static final class Launcher {

        private Launcher() {
        }

        public final void start(Activity activity) {
            start((Context) activity);
        }

        /**
         * A null context falls back to the application context, which then takes the non-Activity
         * branch below.
         */
        public final void start(Context context) {
            if (context == null) {
                context = MeetCherryApp.getContext();
            }
            Intent intent = new Intent(context, LoginCherryActivity.class);
            // SINGLE_TOP reuses the login screen when it is already on top instead of stacking a
            // second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
            // without it Android throws an exception.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
