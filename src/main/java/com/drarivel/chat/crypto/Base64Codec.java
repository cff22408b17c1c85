/*
 * Both members are shared, stateless instances, and each call passes straight to
 * android.util.Base64 with fixed flags.
 */
package com.drarivel.chat.crypto;

import android.util.Base64;

/**
 * Base64 in the shape of java.util.Base64 (which needs API 26), over android.util.Base64.
 */
public final class Base64Codec {

    private static final Decoder DECODER = new Decoder();
    private static final Encoder URL_ENCODER = new Encoder();

    private Base64Codec() {
    }

    /**
     * Basic alphabet ("+/"), padded.
     */
    public static Decoder getDecoder() {
        return DECODER;
    }

    /**
     * URL-safe alphabet ("-_"), padded, no line breaks.
     */
    public static Encoder getUrlEncoder() {
        return URL_ENCODER;
    }

    public static final class Decoder {
        public byte[] decode(byte[] src) {
            // DEFAULT flags mean the standard alphabet, with padding and line breaks accepted in
            // the input.
            return Base64.decode(src, Base64.DEFAULT);
        }
    }

    public static final class Encoder {
        public byte[] encode(byte[] src) {
            // For example, the bytes 0xfb 0xff become "-_8=" here, where the standard alphabet
            // gives "+/8=".
            return Base64.encode(src, Base64.URL_SAFE | Base64.NO_WRAP);
        }
    }
}
