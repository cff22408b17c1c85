/*
 * Binds shop items into square cells a quarter of the screen wide, choosing a gift cell or an
 * empty placeholder per item. Items whose code is 0 get the empty layout and no binding; all
 * others show name, price, icon and a selected state. Clicks reach the inherited item listener
 * only for gifts not already selected, so tapping the current gift again does nothing. Selection
 * lives on each item's selected flag, and clearSelection hands off to GiftBoxData.
 */
package com.drarivel.chat.ui.gift;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.chat.ui.BaseCherryAdapter;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class GiftBoxAdapter extends BaseCherryAdapter<ShopItemListResponse.ShopItem> {

    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_GIFT = 1;

    /**
     * One LayoutParams instance shared by every holder this adapter creates, built once in the
     * constructor.
     */
    private RelativeLayout.LayoutParams itemLayoutParams;

    private boolean compact;

    public GiftBoxAdapter(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        itemLayoutParams = createItemLayoutParams();
    }

    private boolean isSelectedAt(int position) {
        return getItem(position).selected;
    }

    private RelativeLayout.LayoutParams createItemLayoutParams() {
        // For example a 1080 px wide screen gives 270 px square cells.
        int size = (int) (DisplayUtils.getScreenWidth(context) / 4f);
        return new RelativeLayout.LayoutParams(size, size);
    }

    @Override
    public int getItemViewType(int position) {
        // Code 0 marks a placeholder entry; any other code is a real gift.
        if (items.get(position).code != 0) {
            return TYPE_GIFT;
        }

        return TYPE_EMPTY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GIFT) {
            return new GiftViewHolder(inflater.inflate(R.layout.item_gift_box, parent, false));
        }

        return new EmptyViewHolder(inflater.inflate(R.layout.item_gift_box_empty, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Empty cells need no data, so only the gift branch binds anything.
        int type = getItemViewType(position);
        if (type == TYPE_GIFT) {
            GiftViewHolder h = (GiftViewHolder) holder;
            ShopItemListResponse.ShopItem gift = items.get(position);

            h.nameView.setText(gift.name);
            h.priceView.setText(String.valueOf(gift.price));
            // Sets the cell's selected view state from the model flag, so the highlight follows a
            // rebind after the selection changes.
            h.itemView.setSelected(gift.selected);
            h.comboView.setImageResource(R.mipmap.item_gift_box_combo);
            h.iconView.setImageURI(gift.icon);

            // Hidden on every bind, so a recycled cell never keeps the time overlay visible.
            h.timeLayout.setVisibility(View.GONE);
        }
    }

    public void clearSelection() {
        GiftBoxData.clearSelection();
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);

            itemView.setLayoutParams(itemLayoutParams);
        }
    }

    private class GiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SimpleDraweeView iconView;
        private final TextView nameView;
        private final TextView priceView;
        private final ImageView comboView;
        private final FrameLayout timeLayout;

        public GiftViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.item_gift_box_icon);
            nameView = itemView.findViewById(R.id.item_gift_box_name);
            priceView = itemView.findViewById(R.id.item_gift_box_price);
            comboView = itemView.findViewById(R.id.item_gift_box_combo);

            timeLayout = itemView.findViewById(R.id.item_gitbox_timeviewlayout);

            itemView.setLayoutParams(itemLayoutParams);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Blocks repeat clicks on the selected gift; the position is read at click time so it
            // reflects list changes since binding.
            if (onItemClickListener != null && !isSelectedAt(getAdapterPosition())) {
                onItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
