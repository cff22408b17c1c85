package com.drarivel.chat.network;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class ServerException extends Exception {
    public ServerException(int errCode, String message) {
    }
}
