/*
 * Retrofit endpoints for purchases through several payment providers, each returning a Call
 * wrapped in GenericResponse. Most providers follow two steps. First a form POST creates an order
 * from productId, currency and two tracking ids. Then a GET looks up that order's state by an id
 * taken from it. Store purchases instead post the purchase signature and original JSON to the
 * server, and a separate GET reads the current subscription.
 */
package com.drarivel.chat.network.api;

import com.drarivel.chat.network.model.AuthUrlInfo;
import com.drarivel.chat.network.model.ChatStatusInfo;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.OnlineStatus;
import com.drarivel.chat.network.model.PaymentOrder;
import com.drarivel.chat.network.model.PurchaseInfo;
import com.drarivel.chat.network.model.StateInfo;
import com.drarivel.chat.network.model.StateResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Wire names can differ from Java parameter names: signMsg is sent as signature. Creation results
 * differ by provider: one returns AuthUrlInfo and its status query takes authCode, while the
 * others return PaymentOrder and are queried by orderId, each with its own status type. The order
 * created at ch/pay/mep is queried under ch/pay/middleEastPay/order. The subscription POST sends
 * one more field, gaid, than the one-off purchase POST. Every method returns a Call, so the caller
 * decides whether to execute or enqueue it.
 */
public interface PayApi {
    //google 订阅类商品
    @GET("ch/pay/google/subscription/current")
    Call<GenericResponse<PurchaseInfo>> getGoogleSubscription();

    // Mycard 支付下单
    @FormUrlEncoded
    @POST("ch/pay/mycard")
    Call<GenericResponse<AuthUrlInfo>> createMycardOrder(@Field("productId") String productId,
                                                             @Field("currency") String currency,
                                                             @Field("appsflyerId") String appsflyerId,
                                                             @Field("advertisingId") String advertisingId);

    // Mycard 支付，查询状态
    @GET("ch/pay/mycard/order")
    Call<GenericResponse<StateInfo>> getMycardOrder(@Query("authCode") String authCode);

    // Payssion 支付，下单
    @FormUrlEncoded
    @POST("ch/pay/payssion")
    Call<GenericResponse<PaymentOrder>> createPayssionOrder(@Field("productId") String productId,
                                                                @Field("currency") String currency,
                                                                @Field("appsflyerId") String appsflyerId,
                                                                @Field("advertisingId") String advertisingId);



    // Payssion 支付，查询状态
    @GET("ch/pay/payssion/order")
    Call<GenericResponse<StateResult>> getPayssionOrder(@Query("orderId") String orderId);


    // 中东 支付，下单
    @FormUrlEncoded
    @POST("ch/pay/mep")
    Call<GenericResponse<PaymentOrder>> createMepOrder(@Field("productId") String productId,
                                                           @Field("currency") String currency,
                                                           @Field("appsflyerId") String appsflyerId,
                                                           @Field("advertisingId") String advertisingId);

    // Coda 支付，下单
    @FormUrlEncoded
    @POST("ch/pay/coda")
    Call<GenericResponse<PaymentOrder>> createCodaOrder(@Field("productId") String productId,
                                                            @Field("currency") String currency,
                                                            @Field("appsflyerId") String appsflyerId,
                                                            @Field("advertisingId") String advertisingId);




    // 中东 支付，查询状态
    @GET("ch/pay/middleEastPay/order")
    Call<GenericResponse<OnlineStatus>> getMiddleEastOrder(@Query("orderId") String orderId);

    // Coda 支付，查询状态
    @GET("ch/pay/coda/order")
    Call<GenericResponse<ChatStatusInfo>> getCodaOrder(@Query("orderId") String orderId);



    // google 支付
    @FormUrlEncoded
    @POST("ch/pay/google")
    Call<GenericResponse<Object>> verifyGooglePurchase(@Field("signature") String signMsg,
                                                           @Field("originalJson") String originalJson,
                                                           @Field("appsflyerId") String appsflyerId,
                                                           @Field("advertisingId") String advertisingId);

    // google 订阅类商品，订阅
    @FormUrlEncoded
    @POST("ch/pay/google/subscribe")
    Call<GenericResponse<Object>> subscribeGoogle(@Field("signature") String signMsg,
                                                      @Field("originalJson") String originalJson,
                                                      @Field("appsflyerId") String appsflyerId,
                                                      @Field("gaid") String gaid,
                                                      @Field("advertisingId") String advertisingId);
}
