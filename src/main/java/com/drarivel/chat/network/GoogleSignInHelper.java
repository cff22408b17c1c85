/*
 * Runs Google sign-in for an activity and returns the account id and ID token through a callback.
 * signIn answers at once with an error when no web client id is configured, or with a cached
 * unexpired account; otherwise it stores the callback and launches the sign-in screen. The host
 * activity must forward its onActivityResult here for that callback to fire.
 */
package com.drarivel.chat.network;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.config.AppConfig;
import com.drarivel.video.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {
    private volatile static GoogleSignInHelper instance;

    /**
     * onActivityResult handles only results with this request code and ignores all others.
     */
    private static final int RC_SIGN_IN = 1000;

    /**
     * Set only when the sign-in screen is launched and never cleared; the direct answers in signIn
     * call their own callback instead.
     */
    private SignInCallback signInCallback;

    public interface SignInCallback {
        void onSuccess(String id, String idToken);
        void onError(String message);
    }

    private GoogleSignInHelper() {
    }

    public static GoogleSignInHelper getInstance() {
        if (instance == null) {
            synchronized (GoogleSignInHelper.class){
                if (instance == null) {
                    instance = new GoogleSignInHelper();
                }
            }
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            if (signInCallback != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in failed; its message is passed to
                    // onError.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if (account != null) {
                        String id = account.getId();
                        String idToken = account.getIdToken();
                        signInCallback.onSuccess(id, idToken);
                    } else {
                        signInCallback.onError("GoogleSignInAccount is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    signInCallback.onError(e.getMessage());
                }
            }
        }
    }

    public void signIn(Activity activity, SignInCallback callback) {
        String webClientId = AppConfig.getInstance().googleClientId;
        if (TextUtils.isEmpty(webClientId)) {
            callback.onError(MeetCherryApp.getInstance().getString(R.string.login_failed_text));
            return;
        }
        // A cached account that has not expired is reused without any UI, and its stored ID token
        // is returned as is.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MeetCherryApp.getInstance());
        if (account != null && !account.isExpired()) {
            String id = account.getId();
            String idToken = account.getIdToken();
            callback.onSuccess(id, idToken);
            return;
        }
        signInCallback = callback;
        // Requesting an ID token with the web client id is what makes getIdToken return a value in
        // the result; email is requested too.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
