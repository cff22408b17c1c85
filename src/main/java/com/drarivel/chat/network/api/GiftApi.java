/*
 * Retrofit endpoints for gifts: sendGift posts a form and emits the BalanceInfo the server
 * returns, while getGiftList is a plain Call that the caller executes or enqueues.
 */
package com.drarivel.chat.network.api;

import com.drarivel.chat.network.model.BalanceInfo;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ShopItemListResponse;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface GiftApi {
    @POST("ch/gift/send")
    @FormUrlEncoded
    Observable<GenericResponse<BalanceInfo>> sendGift(@Field("code") int code, @Field("toUserId") String toUserId, @Field("scene") String scene);

    @GET("ch/gift/list")
    Call<ShopItemListResponse> getGiftList();
}
