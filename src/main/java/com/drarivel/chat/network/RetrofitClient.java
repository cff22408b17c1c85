package com.drarivel.chat.network;

import android.content.Context;
import android.provider.Settings;

import com.drarivel.chat.crypto.DecryptInterceptor;

import h.d0;
import h.i0;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import k.x.a.h_2;

public class RetrofitClient {

    /**
     * Read only when the single client is built. Changing it later does not affect an existing
     * instance.
     */
    public static String BASE_URL = "https://api.service.example/";

    private static RetrofitClient instance;

    public d0 okHttpClient;
    private k.s retrofit;

    /**
     * One proxy per interface. Access is guarded by the class lock of createService.
     */
    private final static HashMap<Class, Object> serviceCache = new HashMap<>();

    private RetrofitClient(long readTimeOut) {
        d0.b_2 builder = new d0.b_2();
        // Interceptors run in the order added: SignInInterceptor, then DecryptInterceptor, then
        // the status check.
        builder.a(new SignInInterceptor());
        builder.a(DecryptInterceptor.INSTANCE);
        // The same value, in seconds, is used for all three timeouts. The default is 15.
        builder.c(readTimeOut, TimeUnit.SECONDS);
        builder.a(readTimeOut, TimeUnit.SECONDS);
        builder.b(readTimeOut, TimeUnit.SECONDS);
        builder.a(chain -> {
            i0 response = chain.a(chain.b());
            // When response.j() is false an IOException is thrown, so callers' failure paths get
            // it instead of the converters.
            if (response.j()) {
                return response;
            } else {
                throw new IOException("Unexpected response: " + response.e());
            }
        });

        okHttpClient = builder.a();

        k.s.b_2 builder1 = new k.s.b_2();
        builder1.a(okHttpClient);
        builder1.a(JsonConverterFactory.create());
        builder1.a(h_2.a());
        builder1.a(BASE_URL);
        retrofit = builder1.a();
    }

    public static  RetrofitClient getDefault() {
        return getInstance(15L);
    }

    /**
     * readTimeOut is used only on the first call. Later calls return the existing instance
     * whatever value they pass. This method itself is not synchronized.
     */
    public static RetrofitClient getInstance(long readTimeOut) {
        if (instance == null) {
            instance = new RetrofitClient(readTimeOut);
        }
        return instance;
    }

    public static synchronized <T> T createService( final Class<T> service) {
        Object result = serviceCache.get(service);
        if (result == null) {
            result = getInstance(15L).retrofit.a(service);
            serviceCache.put(service, result);
        }
        return (T) result;
    }

    public static String getAndroidId(Context context){
        String androidId= Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return androidId;
    }
}
