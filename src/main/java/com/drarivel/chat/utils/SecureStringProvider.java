/*
 * Each getter passes its literal argument to AesCrypto.INSTANCE.decryptText and returns the
 * result. On any exception it prints the stack trace and returns its initial value instead, so
 * none of the getters throws.
 */
package com.drarivel.chat.utils;

import com.drarivel.chat.crypto.AesCrypto;

public class SecureStringProvider {

    public static String getAccessKey() {
        String access = "";
        try {
            access = AesCrypto.INSTANCE.decryptText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return access;
    }

    public static String getSecretKey() {
        String secret = "";
        try {
            secret = AesCrypto.INSTANCE.decryptText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secret;
    }

    public static String getSignKey() {
        String sign = "";
        try {
            sign = AesCrypto.INSTANCE.decryptText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    public static String getTokenSalt() {
        String salt = "";
        try {
            salt = AesCrypto.INSTANCE.decryptText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return salt;
    }

    public static String getDeviceSeed() {
        String seed = "";
        try {
            seed = AesCrypto.INSTANCE.decryptText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seed;
    }
}
