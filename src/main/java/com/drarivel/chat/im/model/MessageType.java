/*
 * Tags each locally stored message with one of six kinds; the enum carries no data or behaviour.
 */
package com.drarivel.chat.im.model;

/**
 * The kind of a message kept by MessageSender's local store.
 */
public enum MessageType {
    TEXT,
    SEDUCE_TEXT,
    SEDUCE_AUDIO,
    SEDUCE_VIDEO,
    SEDUCE_IMAGE,
    SEDUCE_CALL_CANCEL
}
