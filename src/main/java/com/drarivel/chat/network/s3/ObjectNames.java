package com.drarivel.chat.network.s3;

import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.Md5Utils;

/**
 * Names an uploaded object after its content: the hex MD5 of its bytes.
 */
public final class ObjectNames {

    private ObjectNames() {
    }

    public static String fromBytes(byte[] data) {
        return BinaryUtils.toHex(Md5Utils.computeMD5Hash(data));
    }
}
