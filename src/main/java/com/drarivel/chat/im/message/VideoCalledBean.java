/*
 * Empty class with no fields or methods.
 */
package com.drarivel.chat.im.message;

public class VideoCalledBean {
}
