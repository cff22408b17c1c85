package com.drarivel.chat.im.conversationlist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.utils.DisplayUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adds 10dp on the left, top and right of each item and nothing below. Items are therefore
 * separated by the top gap alone.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    SpacingItemDecoration() {
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        Intrinsics.checkParameterIsNotNull(rect, "outRect");
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(recyclerView, "parent");
        Intrinsics.checkParameterIsNotNull(state, "state");
        super.getItemOffsets(rect, view, recyclerView, state);
        int dpToPx = DisplayUtils.dpToPx(10);
        rect.set(dpToPx, dpToPx, dpToPx, 0);
    }
}
