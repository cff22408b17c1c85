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

import h.j0;

import java.util.HashMap;
import java.util.List;

import k.b_2;
import k.y.d_2;
import k.y.q;

public interface UserApi {

    @k.y.l("ch/user/signOut")
    b_2<BaseResponse> signOut();

    /**
     * 获取喜欢我的用户列表
     *
     * @return
     */
    @k.y.e_2("ch/user/likeMeList")
    b_2<GenericResponse<List<SimpleUser>>> getLikeMeList();

    @k.y.l("ch/user/statusList")
    @d_2
    b_2<GenericResponse<HashMap<String, String>>> getStatusList(@k.y.b_2("uids") String uids);

    /**
     * 发送反馈
     *
     * @param email   邮箱
     * @param content 反馈内容
     * @return
     */
    @k.y.l("ch/user/feedback")
    @d_2
    b_2<j0> sendFeedback(@k.y.b_2("email") String email,
                         @k.y.b_2("content") String content);

    /**
     * 绑定账号
     *
     * @param loginType
     * @param thirdPlatformUserId 第三方的账号 ID
     * @param verifyToken         客户端登录后拿到的 Token
     * @return 绑定后的用户信息
     */
    @k.y.l("ch/user/bind")
    @d_2
    b_2<GenericResponse<UserInfo>> bindThirdParty(@k.y.b_2("loginType") String loginType,
                                                  @k.y.b_2("thirdPlatformUserId") String thirdPlatformUserId,
                                                  @k.y.b_2("verifyToken") String verifyToken);

    /**
     * 发送心跳
     * @param userState 用户状态
     * @return
     */
    @k.y.l("ch/user/heart")
    @d_2
    b_2<GenericResponse> sendHeartbeat(@k.y.b_2("userStatus") String userState, @k.y.b_2("isFirst") boolean isFirstReport);

    /**
     * 获得热身小组
     *
     * @return 热身小组
     */
    @k.y.e_2("ch/user/boostMe")
    b_2<GenericResponse<List<UserCard>>> getBoostMe();

    /**
     * 获取个人信息
     *
     * @param targetId 目标 id
     * @return
     */
    @k.y.l("ch/user/userInfo")
    @d_2
    b_2<GenericResponse<UserInfo>> getUserInfo(@k.y.b_2("userId") String targetId);

    /**
     * 获取币种列表
     *
     * @param payType  支付方式
     * @param currency 币种
     * @return
     */
    @k.y.e_2("ch/pay/currency/list")
    b_2<GenericResponse<List<ProductInfo>>> getCurrencyList(@q("payType") String payType,
                                                              @q("currency") String currency);

    /**
     * 获取聊天机器人列表
     *
     * @return
     */
    @k.y.e_2("ch/user/chatBabys")
    b_2<GenericResponse<List<UserBrief>>> getChatBabys();

    /**
     * 获取支付配置
     *
     * @return
     */
    @k.y.e_2("ch/pay/config")
    b_2<GenericResponse<PayChannel>> getPayConfig(@q("currency") String currency);

    /**
     * 更新头像和昵称
     *
     * @return 更改后的用户信息
     */
    @k.y.m("ch/user")
    @d_2
    b_2<GenericResponse<UserInfo>> updateUser(@k.y.b_2("avatar") String avatar, @k.y.b_2("nickName") String nickName);

    /**
     * 获取附近的用户
     *
     * @return
     */
    @k.y.e_2("ch/user/nearby")
    b_2<GenericResponse<List<NearbyUser>>> getNearby();

    /**
     * 用户登录
     *
     * @param userId    用户名
     * @param password 密码
     * @return 用户信息
     */
    @k.y.l("ch/user/login")
    @d_2
    b_2<GenericResponse<UserInfo>> login(@k.y.b_2("userId") String userId, @k.y.b_2("password") String password);

    /**
     * 按支付场景获取币种列表
     *
     * @param payScene 支付场景
     * @param currency 币种
     * @return
     */
    @k.y.e_2("ch/pay/currency/payScene")
    f.a.e_2<GenericResponse<List<ProductInfo>>> getCurrencyByScene(@q("payScene") String payScene,
                                                            @q("currency") String currency);

    /**
     * 获得用户信息
     *
     * @return 自己的信息
     */
    @k.y.l("ch/user")
    b_2<GenericResponse<UserInfo>> getCurrentUser();

    /**
     * 查询剩余金币数量
     *
     * @return
     */
    @k.y.e_2("ch/user/coinLeft")
    b_2<GenericResponse<VipCoinInfo>> getCoinLeft();

    /**
     * 获取云端配置信息
     *
     * @return
     */
    @k.y.e_2("ch/config/cloudConfig")
    b_2<GenericResponse<String>> getCloudConfig();

    /**
     * 获取付费信息
     *
     * @return
     */
    @k.y.e_2("ch/user/paid")
    f.a.e_2<GenericResponse<VipInfo>> getPaid();

}
