/*
 * Base reply plus a typed "result" payload, for endpoints that need no extra code checks.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * 只返回泛型数据
 */
public class GenericResponse<T> extends BaseResponse {
    @SerializedName("result")
    public T result;

}
