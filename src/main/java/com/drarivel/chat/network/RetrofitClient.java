/*
 * Builds one OkHttp client and Retrofit instance for the app and hands out cached service proxies
 * for API interfaces. Requests pass through signing, decryption and a status check that turns
 * non-2xx replies into IOExceptions; Gson converters and an RxJava2 adapter let services return
 * parsed models or Observables.
 */
package com.drarivel.chat.network;

import android.content.Context;
import android.provider.Settings;

import com.drarivel.chat.crypto.DecryptInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitClient {

    /**
     * Read only when the single instance is built, so changing it afterwards does not affect
     * requests.
     */
    public static String BASE_URL = "https://api.service.example/";

    private static RetrofitClient instance;

    public OkHttpClient okHttpClient;
    private Retrofit retrofit;

    private final static HashMap<Class, Object> serviceCache = new HashMap<>();

    private RetrofitClient(long readTimeOut) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Interceptors run in the order added: SignInterceptor, then DecryptInterceptor, then
        // the status check.
        builder.addInterceptor(new SignInterceptor());
        builder.addInterceptor(DecryptInterceptor.INSTANCE);
        builder.writeTimeout(readTimeOut, TimeUnit.SECONDS);
        builder.connectTimeout(readTimeOut, TimeUnit.SECONDS);
        builder.readTimeout(readTimeOut, TimeUnit.SECONDS);
        builder.addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // When response.isSuccessful() is false an IOException is thrown, so callers' failure paths get
            // it instead of the converters.
            if (response.isSuccessful()) {
                return response;
            } else {
                response.close();
                throw new IOException("Unexpected response: " + response.code());
            }
        });

        okHttpClient = builder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(okHttpClient);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retrofitBuilder.baseUrl(BASE_URL);
        retrofit = retrofitBuilder.build();
    }

    public static  RetrofitClient getDefault() {
        return getInstance(15L);
    }

    /**
     * The timeout only matters on the first call; later calls return the existing instance
     * whatever value they pass.
     */
    public static RetrofitClient getInstance(long readTimeOut) {
        if (instance == null) {
            instance = new RetrofitClient(readTimeOut);
        }
        return instance;
    }

    /**
     * Synchronized so each interface gets one proxy, cached and shared by every caller; creates
     * the client with a 15-second timeout if none exists yet.
     */
    public static synchronized <T> T createService( final Class<T> service) {
        Object result = serviceCache.get(service);
        if (result == null) {
            result = getInstance(15L).retrofit.create(service);
            serviceCache.put(service, result);
        }
        return (T) result;
    }

    public static String getAndroidId(Context context){
        // Returns the device's ANDROID_ID setting string.
        return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
}
