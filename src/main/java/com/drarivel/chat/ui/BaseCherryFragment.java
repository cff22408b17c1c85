/*
 * Fragment base with the same Retrofit-to-ResultCallback wrapper as BaseCherryActivity, here as an
 * instance method. It also has a check for whether the fragment can still use its activity. The
 * wrapper itself never calls isUnavailable, so results are delivered whether or not the fragment
 * is still attached.
 */
package com.drarivel.chat.ui;

import androidx.fragment.app.Fragment;

import com.drarivel.chat.network.ResultCallback;
import com.drarivel.chat.network.ServerException;
import com.drarivel.chat.network.model.GenericResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseCherryFragment extends Fragment
{

    /**
     * Same outcome mapping as the activity version. Transport failure, non-2xx status, null body
     * and server-side failure each go to onError. Only a successful body reaches onSuccess.
     */
    public <T> void enqueueRequest(Call<GenericResponse<T>> call, final ResultCallback<T> callback)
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

    /**
     * True when there is no host activity, the host is finishing, the fragment is not added, or it
     * is being removed. The null check runs first, so the later getActivity().isFinishing() never
     * runs on null.
     */
    public boolean isUnavailable()
    {
        return getActivity() == null
                || getActivity().isFinishing()
                || !isAdded()
                || isRemoving();
    }
}
