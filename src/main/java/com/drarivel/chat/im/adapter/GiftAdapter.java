/*
 * Shows shop gifts in a grid of item_gift cells, each with its price as text and its icon image.
 * Every cell gets the fixed height passed to the constructor.
 */
package com.drarivel.chat.im.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.util.AdapterUtilsKt;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class GiftAdapter extends BaseQuickAdapter<ShopItemListResponse.ShopItem, BaseViewHolder> {

    /**
     * Pixel height written into each cell's layout params when its holder is created.
     */
    private int itemHeight;

    public GiftAdapter(List<ShopItemListResponse.ShopItem> data, int itemHeight, int page, int pageSize) {
        super(R.layout.item_gift, data);
        this.itemHeight = itemHeight;
    }

    @Override
    protected void convert(BaseViewHolder helper, ShopItemListResponse.ShopItem item) {
        // The price is converted to a string so setText treats it as text and not as a resource
        // id.
        helper.setText(R.id.gift_txt, String.valueOf(item.price));
        SimpleDraweeView imageView = helper.itemView.findViewById(R.id.gift_img);
        imageView.setImageURI(item.icon);
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // The cell is inflated against the parent so it carries layout params, whose height is
        // then replaced by itemHeight for every new holder.
        View view = AdapterUtilsKt.getItemView(parent, R.layout.item_gift);
        view.getLayoutParams().height = itemHeight;
        return createBaseViewHolder(view);
    }

}
