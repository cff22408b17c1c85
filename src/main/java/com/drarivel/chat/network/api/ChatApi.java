/*
 * Retrofit endpoints covering a chat call from start through rating, plus a check that a chat is
 * valid and a video lookup. Every POST is form-encoded, so its @Field values travel in the request
 * body, while the GET methods put their arguments in the query string. All of them return
 * Observables, so nothing is sent until one is subscribed.
 */
package com.drarivel.chat.network.api;

import com.drarivel.chat.network.model.CallStatusResponse;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.MaxDurationResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ChatApi {
    @POST("ch/chat/call")
    @FormUrlEncoded
    Observable<CallStatusResponse> startCall(@Field("toId") long userId, @Field("exchangeId") String exchangeId, @Field("scene") String scene);

    @POST("ch/chat/refuse")
    @FormUrlEncoded
    Observable<GenericResponse> refuseChat(@Field("chatId") String chatId);

    @POST("ch/chat/cancel")
    @FormUrlEncoded
    Observable<GenericResponse> cancelChat(@Field("chatId") String chatId, @Field("isExchange") int isExchange, @Field("reason") String reason);

    @POST("ch/chat/rate")
    @FormUrlEncoded
    Observable<GenericResponse> rateChat(@Field("chatId") String chatId, @Field("evaluation") String evaluation);

    @POST("ch/chat/join")
    @FormUrlEncoded
    Observable<GenericResponse> joinChat(@Field("chatId") String chatId);

    @GET("ch/user/video")
    Observable<GenericResponse> getVideo(@Query("chatId") String chatId, @Query("babyId") String babyId);

    @POST("ch/chat/accept")
    @FormUrlEncoded
    Observable<MaxDurationResponse> acceptChat(@Field("chatId") String chatId);

    @GET("ch/chat/validate")
    Observable<GenericResponse<Boolean>> validateChat(@Query("chatId") String chatId);
}
