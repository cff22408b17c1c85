/*
 * Plugs Gson into Retrofit as the converter in both directions. Every response type gets a
 * JsonResponseBodyConverter, and every request body type gets a JsonRequestBodyConverter built
 * from the Gson adapter for that type. One Gson instance is fixed when the factory is created and
 * is shared by every converter it returns.
 */
package com.drarivel.chat.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class GsonConverterFactory extends Converter.Factory {

    /**
     * Uses a default Gson, so no custom type adapters or naming settings apply.
     */
    public static GsonConverterFactory create() {
        return create(new Gson());
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        // Failing here surfaces a null Gson when the factory is built, instead of inside a
        // converter during a request.
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                          Retrofit retrofit) {
        // Never returns null, so this factory claims every response type, and Retrofit will not
        // consult converter factories added after it.
        return new JsonResponseBodyConverter<>(gson, type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations,
                                                              Retrofit retrofit) {
        // The adapter is resolved here and held by the converter, so each request reuses it
        // without another lookup.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonRequestBodyConverter<>(gson, adapter);
    }
}
