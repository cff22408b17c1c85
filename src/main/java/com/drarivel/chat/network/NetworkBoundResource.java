/*
 * Wraps one Retrofit call in a LiveData of Resource. load builds an anonymous subclass whose
 * execute creates the service, runs the call on the io scheduler and delivers the outcome on the
 * main thread. The constructor first posts a LOADING value; getResult then starts execute and
 * returns the same MutableLiveData, which later receives SUCCESS with the response result or ERROR
 * with a message. Each load call makes a new instance, so requests share no state.
 */
package com.drarivel.chat.network;

import androidx.annotation.MainThread;
import androidx.lifecycle.MutableLiveData;

import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.utils.function.ApiCall;
import com.drarivel.chat.utils.function.ResponseChecker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class NetworkBoundResource<ResultType,RequestType>
{
    /**
     * Owned by this instance: execute writes into it and callers observe it.
     */
    private MutableLiveData<Resource<ResultType>> result=new MutableLiveData<>();

    protected abstract void execute(MutableLiveData<Resource<ResultType>> liveData);


    /**
     * With no checker, the default success test in the three-argument overload decides.
     */
    public static <T, R> MutableLiveData<Resource<R>> load(final Class<T> serviceClass, final ApiCall<T, R> apiCall) {
        return load(serviceClass, apiCall,null);
    }

    public static <T, R> MutableLiveData<Resource<R>> load(final Class<T> serviceClass, final ApiCall<T, R> apiCall, ResponseChecker<GenericResponse> responseChecker)
    {
        return new NetworkBoundResource<R,Void>()
        {
            @Override
            protected void execute(final MutableLiveData<Resource<R>> liveData)
            {
                T service = RetrofitClient.createService(serviceClass);
                // subscribeOn keeps the request off the caller's thread, and observeOn moves
                // onNext and onError onto the main thread, which setValue requires.
                apiCall.apply(service)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SimpleObserver<GenericResponse<R>>()
                        {
                            @Override
                            public void onNext(GenericResponse<R> response)
                            {
                                // a custom checker replaces the default success check
                                if (responseChecker != null) {
                                    // When a checker is given it decides alone, so a response it
                                    // passes is delivered without consulting isSuccess.
                                    if (responseChecker.isFailed(response)) {
                                            onError(new Throwable("response is no success ！"));
                                        return;
                                    }
                                } else if (response == null || !response.isSuccess() || response.result == null) {
                                    // Example: isSuccess true but result null still gives ERROR
                                    // with this message, because without a checker a body with no
                                    // result counts as failure.
                                    onError(new Throwable("response is no success ！"));
                                    return;
                                }
                                liveData.setValue(Resource.success(response.result));
                            }

                            @Override
                            public void onError(Throwable e) {
                             // Data stays null on error; only the throwable's message is kept, and
                             // that message can itself be null.
                             liveData.setValue(Resource.error(null, e.getMessage()));
                            }
                        });
            }
        }.getResult();
    }

    @MainThread
    public NetworkBoundResource() {
        // postValue may be called from any thread; it queues LOADING for the main thread instead
        // of setting it at once.
        result.postValue(Resource.<ResultType>loading(null));
    }

    @MainThread
    public MutableLiveData<Resource<ResultType>> getResult() {
        // Each call runs execute again, so calling getResult twice starts two requests that write
        // into the same LiveData.
        execute(result);
        return result;
    }
}
