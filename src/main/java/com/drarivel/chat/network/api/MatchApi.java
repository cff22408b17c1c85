/*
 * A single form-encoded Retrofit POST that sends a babyId as a long and emits an untyped
 * GenericResponse.
 */
package com.drarivel.chat.network.api;

import com.drarivel.chat.network.model.GenericResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MatchApi {
    @POST("ch/match/like")
    @FormUrlEncoded
    Observable<GenericResponse> likeBaby(@Field("babyId") long babyId);
}
