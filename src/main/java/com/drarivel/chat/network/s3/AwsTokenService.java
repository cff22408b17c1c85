package com.drarivel.chat.network.s3;

import k.b_2;

/**
 * 描述: aws令牌
 */

public interface AwsTokenService {

    /**
     * 获取 S3 Session Tokens
     *
     * @return
     */
    @k.y.e_2("ch/user/getS3SessionToken")
    b_2<AwsTokenInfo> getS3SessionToken();
}
