/*
 * Wraps a dialog's content view and returns child views by id, looking each one up once with
 * findViewById and keeping it in a SparseArray; setText and setImageResource cast the found view
 * and return the holder for chaining.
 */
package com.drarivel.chat.ui.widget;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the inflated content of a {@link CherryDialog} and finds its views by id, caching each lookup.
 */
public class DialogViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final View contentView;

    public DialogViewHolder(View contentView) {
        this.contentView = contentView;
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = contentView.findViewById(id);
            // A missing id is cached as null, so it is searched for again on each call.
            views.put(id, view);
        }
        return view;
    }

    public DialogViewHolder setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    public DialogViewHolder setImageResource(int id, int resId) {
        ((ImageView) getView(id)).setImageResource(resId);
        return this;
    }
}
