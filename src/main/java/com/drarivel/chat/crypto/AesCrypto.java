/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using one Cipher, key and IV
 * shared by all callers and set up in the static initializer. encryptText turns UTF-8 text into
 * cipher bytes and then URL-safe Base64; decryptText reverses each step. Every use of the cipher
 * is synchronized on INSTANCE, because the Cipher is stateful and is re-initialized before each
 * operation.
 */
package com.drarivel.chat.crypto;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

    public static final AesCrypto INSTANCE = new AesCrypto();
    private static SecretKeySpec secretKey = null;
    private static AlgorithmParameterSpec iv = new IvParameterSpec(new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    });
    /**
     * Stays null if getInstance failed; encryptBytes and decryptBytes then throw
     * NullPointerException.
     */
    private static Cipher cipher = null;

    static {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key's byte length selects AES-128, -192 or -256; any other length makes
            // cipher.init throw InvalidKeyException.
            String key = "YOUR_16_BYTE_KEY";
            secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decoding, decryption and UTF-8 conversion run in that order. Input made with another key, or
     * corrupted input, usually fails in doFinal with a padding exception, which propagates to the
     * caller.
     */
    public final synchronized String decryptText(String cryptText) throws Exception {
        // encryptText writes the URL-safe alphabet; it reads back here as the basic one.
        String basic = cryptText.replace('-', '+').replace('_', '/');
        byte[] decryptedBytes = decryptBytes(Base64Codec.getDecoder().decode(basic.getBytes(StandardCharsets.UTF_8)));
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * The cipher is initialized in decrypt mode right before doFinal, inside the lock, because
     * encryptBytes re-initializes the same Cipher in encrypt mode.
     */
    public final byte[] decryptBytes(byte[] origin) throws Exception {
        byte[] resultByte;
        synchronized (this) {
            if (cipher == null) {
                throw new NullPointerException();
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            resultByte = cipher.doFinal(origin);
        }
        return resultByte;
    }

    /**
     * PKCS5 always adds padding. A 5-byte plaintext becomes 16 cipher bytes, and an exact 16 bytes
     * becomes 32, before Base64 encoding.
     */
    public final synchronized String encryptText(String plainText) throws Exception {
        byte[] encryptedText = encryptBytes(plainText.getBytes(StandardCharsets.UTF_8));
        return new String(
                Base64Codec.getUrlEncoder().encode(encryptedText),
                StandardCharsets.UTF_8);
    }

    public final byte[] encryptBytes(byte[] origin) throws Exception {
        byte[] resultByte;
        synchronized (this) {
            if (cipher == null) {
                throw new NullPointerException();
            }
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            resultByte = cipher.doFinal(origin);
        }
        return resultByte;
    }

    private AesCrypto() {

    }
}
