/*
 * Retrofit endpoints for baby data and the user feed. The Observable methods send their request
 * when subscribed; for the Call methods the caller must execute or enqueue.
 */
package com.drarivel.chat.network.api;

import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.network.model.UserParcel;
import com.drarivel.chat.network.model.UserProfile;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BabyApi {
    @GET("ch/baby/quality")
    Observable<GenericResponse<Boolean>> getBabyQuality();

    @GET("ch/baby/info")
    Call<GenericResponse<UserProfile>> getBabyInfo(@Query("userId") String userId);

    @GET("ch/baby/list")
    Call<GenericResponse<List<UserBrief>>> getBabyList();

    /**
     * Sits in this interface even though its path is under the user section.
     */
    @GET("ch/user/feed")
    Observable<GenericResponse<List<UserParcel>>> getUserFeed();
}
