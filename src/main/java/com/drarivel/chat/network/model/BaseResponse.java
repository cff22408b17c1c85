/*
 * Common envelope for server replies: the JSON "message" object is parsed into a ResponseMessage,
 * and its code and text drive every helper here. Each is* check compares the code with one
 * constant and returns false when message is null. getErrorCode reports CODE_LOCAL_ERROR in that
 * case, so a reply without a message never matches one of the listed server codes. Subclasses add
 * a "result" field and further code checks.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 返回基本类型
 */
public class BaseResponse {
    /**
     * Returned by getErrorCode when no message object arrived; the value differs from every server
     * code listed here.
     */
    public static final int CODE_LOCAL_ERROR = -1024;
    // 请求成功
    public static final int CODE_SUCCESS = 200;
    // 请求参数错误
    public static final int CODE_PARAM_ERROR = 400;
    // 服务器内部错误
    public static final int CODE_SERVER_ERROR = 500;
    // 登录过期
    public static final int CODE_LOGIN_ERROR = 1001;
    // 密码错误
    public static final int CODE_LOGIN_PASS_ERROR = 1002;
    // 用户在其它地方登录
    public static final int CODE_OTHER_PLACE_LOGIN_ERROR = 1005;
    // 已经全部匹配过
    public static final int CODE_ALL_MATCHED = 3002;
    @SerializedName("message")
    public ResponseMessage message;
    /**
     * Shared no-op callback: both the success and the failure branch do nothing, so a request sent
     * with it has its reply dropped.
     */
    public static final Callback<BaseResponse> EMPTY_CALLBACK = new Callback<BaseResponse>() {
        @Override
        public void onFailure(Call<BaseResponse> call, Throwable throwable) {

        }

        @Override
        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

        }
    };

    public int getErrorCode() {
        return message != null ? message.code : CODE_LOCAL_ERROR;
    }

    public String getErrorMessage() {
        // Gives an empty string, not null, when message is missing; messageInfo itself can still
        // be null if the JSON lacked that key.
        return message != null ? message.messageInfo : "";
    }

    public boolean isAllCardMatched() {
        return message != null && message.code == CODE_ALL_MATCHED;
    }

    public boolean isExpire() {
        return message != null && message.code == CODE_LOGIN_ERROR;
    }

    public boolean isKickedOut() {
        return message != null && message.code == CODE_OTHER_PLACE_LOGIN_ERROR;
    }

    public boolean isPassError() {
        return message != null && message.code == CODE_LOGIN_PASS_ERROR;
    }

    public boolean isSuccess() {
        return message != null && message.code == CODE_SUCCESS;
    }
}
