/*
 * Gives each RecyclerView item a 10 dp gap on its left, top and right and none at the bottom, so
 * items in a vertical list are separated by their top gaps.
 */
package com.drarivel.chat.im.conversationlist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.utils.DisplayUtils;

import kotlin.jvm.internal.Intrinsics;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Package-private, so only classes in this package can create it, as LikeMeListFragment does.
     */
    SpacingItemDecoration() {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkParameterIsNotNull(outRect, "outRect");
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        Intrinsics.checkParameterIsNotNull(state, "state");
        super.getItemOffsets(outRect, view, parent, state);
        // Converted from dp on every call, so the gap follows the screen density.
        int spacing = DisplayUtils.dpToPx(10);
        outRect.set(spacing, spacing, spacing, 0);
    }
}
