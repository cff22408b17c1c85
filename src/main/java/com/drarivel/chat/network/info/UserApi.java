/*
 * Declares the Retrofit endpoints for account, profile, presence, payment and configuration calls
 * under the ch/ path, each returning a wrapped server response. Methods marked @FormUrlEncoded
 * send their @Field arguments as a form body, while @Query arguments are appended to the URL. Most
 * methods return a Call, which the caller must execute or enqueue itself. getCurrencyByScene and
 * getPaid instead return RxJava Observables, which issue the request when subscribed. Login, bind,
 * getUserInfo, updateUser and getCurrentUser all answer with UserInfo, the same type UserSession
 * persists as the current user.
 */
package com.drarivel.chat.network.info;

import com.drarivel.chat.vip.model.VipInfo;
import com.drarivel.chat.network.model.BaseResponse;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ProductInfo;
import com.drarivel.chat.network.model.NearbyUser;
import com.drarivel.chat.network.model.PayChannel;
import com.drarivel.chat.network.model.SimpleUser;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.network.model.UserCard;
import com.drarivel.chat.network.model.VipCoinInfo;

import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation at runtime, so the relative paths only resolve once the
 * interface is created against a base URL.
 */
public interface UserApi {

    /**
     * Sends a POST with no form fields, and the reply is decoded only into the shared BaseResponse
     * status, so nothing user-specific comes back.
     */
    @POST("ch/user/signOut")
    Call<BaseResponse> signOut();

    /**
     * 获取喜欢我的用户列表
     *
     * @return
     */
    @GET("ch/user/likeMeList")
    Call<GenericResponse<List<SimpleUser>>> getLikeMeList();

    /**
     * Only one form field is sent, so whatever set of users is queried travels inside the single
     * uids string. The reply is decoded into a HashMap of String keys to String values.
     */
    @POST("ch/user/statusList")
    @FormUrlEncoded
    Call<GenericResponse<HashMap<String, String>>> getStatusList(@Field("uids") String uids);

    /**
     * 发送反馈
     *
     * @param email   邮箱
     * @param content 反馈内容
     * @return
     */
    @POST("ch/user/feedback")
    @FormUrlEncoded
    Call<BaseResponse> sendFeedback(@Field("email") String email,
                         @Field("content") String content);

    /**
     * 绑定账号
     *
     * @param loginType
     * @param thirdPlatformUserId 第三方的账号 ID
     * @param verifyToken         客户端登录后拿到的 Token
     * @return 绑定后的用户信息
     */
    @POST("ch/user/bind")
    @FormUrlEncoded
    Call<GenericResponse<UserInfo>> bindThirdParty(@Field("loginType") String loginType,
                                                  @Field("thirdPlatformUserId") String thirdPlatformUserId,
                                                  @Field("verifyToken") String verifyToken);

    /**
     * 发送心跳
     * @param userState 用户状态
     * @return
     */
    @POST("ch/user/heart")
    @FormUrlEncoded
    Call<GenericResponse> sendHeartbeat(@Field("userStatus") String userState, @Field("isFirst") boolean isFirstReport);

    /**
     * 获得热身小组
     *
     * @return 热身小组
     */
    @GET("ch/user/boostMe")
    Call<GenericResponse<List<UserCard>>> getBoostMe();

    /**
     * 获取个人信息
     *
     * @param targetId 目标 id
     * @return
     */
    @POST("ch/user/userInfo")
    @FormUrlEncoded
    Call<GenericResponse<UserInfo>> getUserInfo(@Field("userId") String targetId);

    /**
     * 获取币种列表
     *
     * @param payType  支付方式
     * @param currency 币种
     * @return
     */
    @GET("ch/pay/currency/list")
    Call<GenericResponse<List<ProductInfo>>> getCurrencyList(@Query("payType") String payType,
                                                              @Query("currency") String currency);

    /**
     * 获取聊天机器人列表
     *
     * @return
     */
    @GET("ch/user/chatBabys")
    Call<GenericResponse<List<UserBrief>>> getChatBabys();

    /**
     * 获取支付配置
     *
     * @return
     */
    @GET("ch/pay/config")
    Call<GenericResponse<PayChannel>> getPayConfig(@Query("currency") String currency);

    /**
     * 更新头像和昵称
     *
     * @return 更改后的用户信息
     */
    @PUT("ch/user")
    @FormUrlEncoded
    Call<GenericResponse<UserInfo>> updateUser(@Field("avatar") String avatar, @Field("nickName") String nickName);

    /**
     * 获取附近的用户
     *
     * @return
     */
    @GET("ch/user/nearby")
    Call<GenericResponse<List<NearbyUser>>> getNearby();

    /**
     * 用户登录
     *
     * @param userId    用户名
     * @param password 密码
     * @return 用户信息
     */
    @POST("ch/user/login")
    @FormUrlEncoded
    Call<GenericResponse<UserInfo>> login(@Field("userId") String userId, @Field("password") String password);

    /**
     * 按支付场景获取币种列表
     *
     * @param payScene 支付场景
     * @param currency 币种
     * @return
     */
    @GET("ch/pay/currency/payScene")
    Observable<GenericResponse<List<ProductInfo>>> getCurrencyByScene(@Query("payScene") String payScene,
                                                            @Query("currency") String currency);

    /**
     * 获得用户信息
     *
     * @return 自己的信息
     */
    @POST("ch/user")
    Call<GenericResponse<UserInfo>> getCurrentUser();

    /**
     * 查询剩余金币数量
     *
     * @return
     */
    @GET("ch/user/coinLeft")
    Call<GenericResponse<VipCoinInfo>> getCoinLeft();

    /**
     * 获取云端配置信息
     *
     * @return
     */
    @GET("ch/config/cloudConfig")
    Call<GenericResponse<String>> getCloudConfig();

    /**
     * 获取付费信息
     *
     * @return
     */
    @GET("ch/user/paid")
    Observable<GenericResponse<VipInfo>> getPaid();

}
