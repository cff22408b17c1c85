/*
 * Exception carrying the server's numeric error code alongside its message.
 */
package com.drarivel.chat.network;

public class ServerException extends Exception {
    public final int errCode;

    public ServerException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }
}
