/*
 * Asks the user to rate a finished chat as good or bad once a given activity is gone.
 * showWhenReady waits for that activity's destruction, then showDialog builds the dialog on
 * whatever activity is on top of ActivityStack and ties its dismissal to that activity pausing. A
 * tap on an emoji sends the rating to ChatApi off the main thread and closes the dialog whether
 * the call succeeds or fails, with a toast either way. The close view dismisses without rating.
 */
package com.drarivel.chat.ui.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.api.ChatApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.video.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Rating dialog for a finished chat. Tapping the good or bad emoji submits that rating for chatId.
 */
public class EvaluateDialog extends Dialog implements View.OnClickListener {
    View rootView;
    private View closeView;

    private ImageView badEmojiView;
    private ImageView goodEmojiView;

    private final String chatId;

    /**
     * Private, so instances are made only by showDialog, which passes the top activity.
     */
    private EvaluateDialog(Activity activity, String chatId) {
        super(activity, R.style.DialogStyle);
        this.chatId = chatId;

        setupWindow();

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootView = LayoutInflater.from(activity).inflate(R.layout.wemt_dialog_evalute_vchat, null);
        setContentView(rootView);

        bindViews();
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 80% of the screen width, e.g. 864 px on a 1080 px screen; the cast truncates any
        // fraction.
        layoutParams.width = (int) (DisplayUtils.getScreenWidth() * 0.8f);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.7f;
        // Plain assignment replaces any flags the window already had with dimming alone; the 0.7
        // dim amount takes effect only with this flag.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.RGBA_8888;
        window.setAttributes(layoutParams);
    }

    // Shows the dialog once the given activity has been destroyed
    public static void showWhenReady(FragmentActivity fragActivity, String chatId) {
        Lifecycle lifecycle = fragActivity.getLifecycle();
        Lifecycle.State currentState = lifecycle.getCurrentState();
        // A lifecycle that is already destroyed delivers no further events, so an observer added
        // now would never fire; the dialog is shown at once instead.
        if (currentState == Lifecycle.State.DESTROYED) {
            showDialog(chatId);
        } else {
            lifecycle.addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // The destroyed activity cannot host a dialog, so showDialog picks its
                        // host from ActivityStack instead.
                        showDialog(chatId);
                    }
                }
            });
        }
    }

    private void submitRating(String rating) {
        // Runs the request on the io scheduler and delivers its result on the main thread, where
        // the toast and dismiss calls must run.
        RetrofitClient.createService(ChatApi.class).rateChat(chatId, rating)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse>() {
                    @Override
                    public void onNext(GenericResponse response) {
                        super.onNext(response);
                        Toast.makeText(MeetCherryApp.getInstance(), R.string.tip_rate_videochat_success, Toast.LENGTH_SHORT).show();
                        EvaluateDialog.this.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A failed request also closes the dialog and shows the no_internet
                        // message; the rating is not sent again.
                        EvaluateDialog.this.dismiss();
                        Toast.makeText(MeetCherryApp.getInstance(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void bindViews() {
        closeView = rootView.findViewById(R.id.tv_close);

        badEmojiView = rootView.findViewById(R.id.imv_bad_emoji);
        goodEmojiView = rootView.findViewById(R.id.imv_good_emoji);
        badEmojiView.setOnClickListener(this);
        goodEmojiView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private static void showDialog(String chatId) {
        Activity activity = ActivityStack.getTopActivity();
        // With no host, or a finishing one, the rating prompt is skipped without any message.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final EvaluateDialog dialog = new EvaluateDialog(activity, chatId);
        dialog.show();

        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    // Any pause of the host, such as moving to another screen or to the
                    // background, closes the prompt without a rating.
                    if (event == Lifecycle.Event.ON_PAUSE) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    @Override // android.app.Dialog
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Stays null for the close view and any other view, so only the two emojis reach
        // submitRating.
        String rating = null;
        if (v == badEmojiView) {
            rating = "bad";
        } else if (v == goodEmojiView) {
            rating = "good";
        } else if (v == closeView) {
            dismiss();
        }

        if (rating != null) {
            submitRating(rating);
        }
    }

    @Override // android.app.Dialog
    public void show() {
        super.show();
    }
}
