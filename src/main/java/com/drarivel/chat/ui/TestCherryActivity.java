/*
 * Developer screen whose buttons trigger single features by hand. onCreate inflates the layout and
 * registers this activity as the click listener for a set of buttons. onClick dispatches on the
 * view id: a recharge dialog, a bitmap upload, a delayed post, login plus a subscription dialog,
 * and a pref reset. Ids without a case do nothing. A separate public method with a View parameter
 * shows the repurchase dialog.
 */
package com.drarivel.chat.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.drarivel.chat.network.s3.BitmapUploader;
import com.drarivel.chat.onefree.RepurchaseDialog;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.chat.ui.my.HolderActions;
import com.drarivel.chat.ui.my.PayDialogFragment;
import com.drarivel.chat.ui.videochat.RechargeDialog;
import com.drarivel.video.R;

public class TestCherryActivity extends AppCompatActivity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        bindClickListeners();
    }

    /**
     * All eight buttons share this activity's onClick, so a new button needs both a binding here
     * and a case there.
     */
    private void bindClickListeners()
    {
        findViewById(R.id.btn_test_called)
                .setOnClickListener(this);
        findViewById(R.id.btn_test_calling)
                .setOnClickListener(this);
        findViewById(R.id.btn_test_s3)
                .setOnClickListener(this);
        findViewById(R.id.btn_test_nocoin_dialog)
                .setOnClickListener(this);
        findViewById(R.id.btn_baby_accept)
                .setOnClickListener(this);
        findViewById(R.id.btn_can_receive_notify)
                .setOnClickListener(this);
        findViewById(R.id.btn_test_vip_dialog)
                .setOnClickListener(this);
        findViewById(R.id.btn_test_crash)
                .setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // Opens a RechargeDialog with a callback whose payment events each pass the callback
            // object itself to a HolderActions method. onFailed also forwards its error code, and
            // onSuccess does nothing. The trailing arguments are "test" and an empty string.
            case R.id.btn_test_nocoin_dialog:
                // Every callback falls back to the interface's default implementation
                new RechargeDialog(this, new PayDialogFragment.PayCallback()
                {
                    @Override
                    public void onPaytmSelected()
                    {
                        HolderActions.onAttach(this);
                    }

                    @Override
                    public void onGooglePaySelected()
                    {
                        HolderActions.onBind(this);
                    }

                    @Override
                    public void onPaytmAvailable()
                    {
                        HolderActions.onDetach(this);
                    }

                    @Override
                    public void onPayClicked()
                    {
                        HolderActions.onRecycle(this);
                    }

                    @Override
                    public void onSuccess()
                    {

                    }

                    @Override
                    public void onFailed(int errorCode)
                    {
                        HolderActions.onBindPosition(this, errorCode);
                    }
                }, "test", "").show();
                break;
            case R.id.btn_test_s3:
                // Decodes the launcher icon from resources and hands it to BitmapUploader with
                // "/avatar/" as its second argument. start() begins the upload, and nothing here
                // waits for its result.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                BitmapUploader uploader = new BitmapUploader(bitmap, "/avatar/");
                uploader.start();
                break;
            case R.id.btn_baby_accept:
                // new Handler() binds to the current thread's looper, the main one since onClick
                // runs there, and the Runnable runs after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 2000);
                break;
            case R.id.btn_test_vip_dialog:
                // Starts the login screen, then shows SubVipDialog, whose callback just dismisses
                // the dialog it receives.
                LoginCherryActivity.start(this);
                new SubVipDialog(this, Dialog::dismiss).show();
                break;
            case R.id.btn_reset_videocount:
                // Overwrites the stored per-day match video count with an empty string under its
                // key.
                PrefStore.putString("k_match_video_count_perday", "");
                break;
        }
    }

    /**
     * Public and taking a View, so it can be wired as a layout onClick handler. Passes null and an
     * empty string to RepurchaseDialog.showIfAllowed.
     */
    public void showNewUserBenefitDialog(View v)
    {
        RepurchaseDialog.showIfAllowed(this, null, "");
    }
}
