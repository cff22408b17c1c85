package com.drarivel.chat.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for one BaseAdapter row; views are looked up by id in the row.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /** The row's view with this id, or null when the row has none. */
    public View findView(int id) {
        return itemView.findViewById(id);
    }
}
