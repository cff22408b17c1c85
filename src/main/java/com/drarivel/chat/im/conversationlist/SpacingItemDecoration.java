package com.drarivel.chat.im.conversationlist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.utils.DisplayUtils;

import g.y.d.Intrinsics;

/**
 * Adds 10dp on the left, top and right of each item and nothing below. Items are therefore
 * separated by the top gap alone.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    SpacingItemDecoration() {
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        Intrinsics.b(rect, "outRect");
        Intrinsics.b(view, "view");
        Intrinsics.b(recyclerView, "parent");
        Intrinsics.b(state, "state");
        super.getItemOffsets(rect, view, recyclerView, state);
        int dpToPx = DisplayUtils.dpToPx(10);
        rect.set(dpToPx, dpToPx, dpToPx, 0);
    }
}
