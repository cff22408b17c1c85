/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.drarivel.chat.ui.my;

import androidx.core.content.FileProvider;

public class MyCherryFileProvider extends FileProvider {}
