package com.drarivel.chat.im.conversationlist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.utils.DisplayUtils;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    ItemSpacingDecoration() {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int spacing = DisplayUtils.dpToPx(10);
        outRect.set(spacing, spacing, spacing, 0);
    }
}
