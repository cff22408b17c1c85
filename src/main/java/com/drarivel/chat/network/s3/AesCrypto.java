/*
 * Decrypts Base64 text that was AES-encrypted in ECB mode with PKCS5 padding and returns the
 * plaintext as a String. The key is also passed as Base64 and turned into a SecretKeySpec.
 * decryptWithDefaultKey supplies a built-in key and is the entry point AwsTokenInfo uses.
 */
package com.drarivel.chat.network.s3;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public  class AesCrypto {

    public static String decryptWithDefaultKey(String encryptData) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        return decrypt(encryptData, "AES_KEY_BASE64_PLACEHOLDER");
    }

    public static String decrypt(String encryptData, String secretKey) throws
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The decoded key must be 16, 24 or 32 bytes long, otherwise cipher.init throws
        // InvalidKeyException.
        byte[] rawBytes = Base64.decode(secretKey, Base64.DEFAULT);
        Key key = buildAesKey(rawBytes);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] bytesHexEncrypt = Base64.decode(encryptData, Base64.DEFAULT);
        // A wrong key or corrupted input usually fails the padding check here with
        // BadPaddingException.
        byte[] decryptValue = cipher.doFinal(bytesHexEncrypt);

        // The bytes are turned into text with the platform default charset.
        return new String(decryptValue);
    }

    public static Key buildAesKey(byte[] bytesKey) {
        return new SecretKeySpec(bytesKey, "AES");
    }
}
