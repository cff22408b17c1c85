package com.drarivel.chat.ui;

import androidx.fragment.app.Fragment;

import com.drarivel.chat.network.ResultCallback;
import com.drarivel.chat.network.ServerException;
import com.drarivel.chat.network.model.GenericResponse;

import java.io.IOException;

import k.b_2;
import k.d_2;
import k.r;

public class BaseCherryFragment extends Fragment
{

    /**
     * Same outcome order as the activity version. Callers decide whether to guard with
     * isUnavailable, since this method does not.
     */
    public <T> void enqueueRequest(b_2<GenericResponse<T>> call, final ResultCallback<T> callback)
    {
        call.a(new d_2<GenericResponse<T>>()
        {
            @Override
            public void a(b_2<GenericResponse<T>> call, Throwable t)
            {
                if (callback != null)
                {
                    callback.onError(t);
                }
            }

            @Override
            public void a(b_2<GenericResponse<T>> call, r<GenericResponse<T>> response)
            {
                if (callback == null)
                {
                    return;
                }
                if (!response.c())
                {
                    callback.onError(new IOException("response is not successful"));
                    return;
                }
                GenericResponse<T> body = response.a();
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
     * getActivity() is checked for null first, so the later calls on it cannot throw. The result
     * is true while detached, while the host is finishing, or while the fragment is being removed.
     */
    public boolean isUnavailable()
    {
        return getActivity() == null
                || getActivity().isFinishing()
                || !isAdded()
                || isRemoving();
    }
}
