package com.drarivel.chat.ui.widget.video;

/**
 * Defines nine position alignments of an object within another object.
 */
public enum Alignment {
    LEFT_TOP,       // 左上
    LEFT_CENTER,    // 左中
    LEFT_BOTTOM,    // 左下
    CENTER_TOP,     // 中上
    CENTER,         // 中间
    CENTER_BOTTOM,  // 中下
    RIGHT_TOP,      // 右上
    RIGHT_CENTER,   // 右中
    RIGHT_BOTTOM    // 右下
}
