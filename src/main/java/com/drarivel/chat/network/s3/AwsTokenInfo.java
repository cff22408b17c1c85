/*
 * Carries the server reply with temporary S3 upload credentials, which arrive encrypted in the
 * single result field. parseResult decrypts result and assigns the pieces to the private fields by
 * reflection. isInExpiredTime then reports whether the credentials are still within their
 * lifetime, counted from when the object was created. BitmapUploader calls parseResult right after
 * each fetch and checks isInExpiredTime before uploading.
 */
package com.drarivel.chat.network.s3;

import com.drarivel.chat.network.model.BaseResponse;
import com.drarivel.chat.utils.Logger;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AwsTokenInfo extends BaseResponse {

    /**
     * Order matters: the n-th piece of the decrypted text goes into the field named at index n.
     * The server's order must therefore match this array, not the declaration order below.
     */
    private static final String[] fieldNames = {
            "bucketName", "accessKey", "secretAccessKey", "sessionToken", "region", "expireSecond", "bucketProductionName", "urlPrefix"
    };

    private String bucketName;
    private String accessKey;
    private String secretAccessKey;
    private String sessionToken;
    private String region;
    private String expireSecond;
    private String urlPrefix;
    private String bucketProductionName;

    @SerializedName("result")
    public String result;

    /**
     * Set at construction; the lifetime check counts elapsed time from this moment.
     */
    private long startTime = System.currentTimeMillis();


    public String getAccessKey() {
        return accessKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getBucketProductionName() {
        return bucketProductionName;
    }

    public String getExpireSecond() {
        return expireSecond;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }


    /**
     * Returns true while the credentials are still usable. With expireSecond "3600", any elapsed
     * time below 3,600,000 ms gives true. A null result, or an expireSecond that is null or not an
     * integer, gives false, which BitmapUploader treats as needing a new token.
     */
    public boolean isInExpiredTime() {
        if (result == null) {
            return false;
        }

        int expireSecond;
        try {
            expireSecond = Integer.parseInt(this.expireSecond);
        } catch (NumberFormatException e) {
            return false;
        }

        return (System.currentTimeMillis() - startTime) < expireSecond * 1000;
    }

    public void parseResult() {
        try {
            if (result == null) {
                Logger.logInfo("AwsTokenInfo", "the result of AwsTokenInfo can not be null");
                return;
            }

            String aesValue = AesCrypto.decryptWithDefaultKey(result);
            // The plaintext holds values separated by ":::". For example, "b:::a:::s:::t" fills
            // bucketName, accessKey, secretAccessKey and sessionToken, and leaves region,
            // expireSecond, bucketProductionName and urlPrefix unchanged.
            String[] rawValues = aesValue.split(":::");
            int valueCount = rawValues.length;
            if (valueCount > 0) {
                // Pieces beyond the eight names are ignored, and fewer pieces leave the remaining
                // fields untouched.
                for (int i = 0; i < fieldNames.length && i < valueCount; i++) {
                    Field field = AwsTokenInfo.class.getDeclaredField(fieldNames[i]);
                    field.set(this, rawValues[i]);
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
    }

}
