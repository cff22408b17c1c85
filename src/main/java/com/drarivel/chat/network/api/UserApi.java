/*
 * Observable-based Retrofit endpoints for account registration, the shared config and per-user
 * lists and messages; subscribing sends each request.
 */
package com.drarivel.chat.network.api;

import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.model.BabyMessages;
import com.drarivel.chat.network.model.FreeVideoInfo;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.VideoChatConfig;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserApi {
    /**
     * Takes no parameters, so this POST goes out without form fields and the response carries a
     * UserInfo.
     */
    @POST("ch/user/registerRongCloud")
    Observable<GenericResponse<UserInfo>> registerRongCloud();

    @GET("ch/user/fcvList")
    Observable<GenericResponse<List<FreeVideoInfo>>> getFcvList();

    @GET("ch/config/common")
    Observable<GenericResponse<VideoChatConfig>> getConfig();

    /**
     * Both values go in the query string, and the result is a single BabyMessages rather than a
     * list.
     */
    @GET("ch/user/getMsg")
    Observable<GenericResponse<BabyMessages>> getMessage(@Query("babyId") String babyId, @Query("originalVc") String originalVc);
}
