/*
 * Base activity for the app's screens. In onCreate it applies setTransparentStatusBar to its own
 * window after super.onCreate, so content lays out under a transparent status bar.
 * setLightStatusBar can later change icon contrast on the same decor view. It also has toast
 * helpers and a static enqueueRequest that turns a Retrofit call returning GenericResponse into
 * ResultCallback success or error calls. enqueueRequest holds no activity state, so it works from
 * any caller.
 */
package com.drarivel.chat.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.ResultCallback;
import com.drarivel.chat.network.ServerException;
import com.drarivel.chat.network.model.GenericResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseCherryActivity extends AppCompatActivity
{
    /**
     * Builds the toast on the application context from MeetCherryApp rather than on this activity.
     */
    protected void showToast(String msg)
    {
        Toast.makeText(MeetCherryApp.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the string with this activity's resources, then delegates to showToast.
     */
    protected void showToastRes(int resId) {
        showToast(getString(resId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setTransparentStatusBar(getWindow());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Does nothing below API 21. Otherwise it clears the translucent flag and asks for layout that
     * extends under the status bar. It also sets FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which
     * setStatusBarColor needs before the transparent colour is drawn.
     */
    public static void setTransparentStatusBar(Window mWindow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns true only on API 23 or later with a decor view present; the caller gets false
     * otherwise. The light-icon bit is set with OR or cleared with AND-NOT on the current
     * visibility, so other bits are kept, such as the layout flags from setTransparentStatusBar.
     */
    public static boolean setLightStatusBar(Activity activity, boolean isLight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                int vis = decor.getSystemUiVisibility();
                if (isLight) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                // Only writes the visibility back when the bit actually changed.
                if (decor.getSystemUiVisibility() != vis) {
                    decor.setSystemUiVisibility(vis);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Routes each outcome to the callback. A transport failure goes to onError with its Throwable.
     * A non-2xx status or a null body becomes an IOException. A parsed body whose isSuccess is
     * false becomes a ServerException with its code and message. Only a successful body reaches
     * onSuccess, with body.result, which is not checked for null. A null callback makes the
     * request fire-and-forget.
     */
    public static <T> void enqueueRequest(Call<GenericResponse<T>> call, final ResultCallback<T> callback)
    {
        call.enqueue(new Callback<GenericResponse<T>>()
        {
            @Override
            public void onFailure(Call<GenericResponse<T>> call, Throwable t)
            {
                if (callback != null)
                {
                    callback.onError(t);
                }
            }

            @Override
            public void onResponse(Call<GenericResponse<T>> call, Response<GenericResponse<T>> response)
            {
                if (callback == null)
                {
                    return;
                }
                if (!response.isSuccessful())
                {
                    callback.onError(new IOException("response is not successful"));
                    return;
                }
                GenericResponse<T> body = response.body();
                if (body == null)
                {
                    callback.onError(new IOException("response body is null"));
                    return;
                }
                if (body.isSuccess())
                {
                    callback.onSuccess(body.result);
                }
                else
                {
                    callback.onError(new ServerException(body.getErrorCode(), body.getErrorMessage()));
                }
            }
        });
    }
}
