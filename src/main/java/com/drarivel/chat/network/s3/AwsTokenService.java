package com.drarivel.chat.network.s3;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 描述: aws令牌
 */

public interface AwsTokenService {

    /**
     * 获取 S3 Session Tokens
     *
     * @return
     */
    @GET("ch/user/getS3SessionToken")
    Call<AwsTokenInfo> getS3SessionToken();
}
