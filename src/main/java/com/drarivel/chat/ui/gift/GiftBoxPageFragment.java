/*
 * Shows one page of the gift box: a four-column grid holding the slice of GiftBoxData for its
 * position. A tap marks the item selected, asks the parent GiftBoxDialog to redraw every page and
 * hands the item to the dialog as the current selection. The page expects to be a child of
 * GiftBoxDialog and attached to a FragmentActivity.
 */
package com.drarivel.chat.ui.gift;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.chat.ui.BaseCherryAdapter;
import com.drarivel.video.R;

public class GiftBoxPageFragment extends Fragment
                                 implements BaseCherryAdapter.OnItemClickListener {
    private int position;
    private RecyclerView recyclerView;
    private GiftBoxAdapter adapter;
    private FragmentActivity host;
    private GridLayoutManager layoutManager;
    private boolean canShowTimeTag;

    public static GiftBoxPageFragment newInstance(int position,boolean canShowTimeTag) {
        GiftBoxPageFragment pageFragment = new GiftBoxPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        bundle.putBoolean("CAN_SHOW_TIME_EXTRA",canShowTimeTag);
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    /**
     * Enables sending first, which also interrupts any combo, and then stores the pick.
     */
    private void onGiftChosen( ShopItemListResponse.ShopItem gift) {
        GiftBoxDialog giftBoxDialog = (GiftBoxDialog)getParentFragment();
        if(giftBoxDialog != null) {
            giftBoxDialog.enableSending();
            giftBoxDialog.setSelectedGift(gift);
        }
    }

    /**
     * The adapter is built once with this page's slice of eight. A recreated view gets the same
     * adapter back, so the slice is not reloaded.
     */
    private void setupRecycler() {
        if(adapter == null) {
            adapter = new GiftBoxAdapter(host,canShowTimeTag);
            // eight gifts per page
            adapter.addAll(GiftBoxData.pageGifts(position, 8));
            adapter.setOnItemClickListener(this);
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clears the adapter's selection before flagging the new item. The item is the shared
        // object from GiftBoxData, so hasSelection and the other pages see the flag.
        adapter.clearSelection();
        ShopItemListResponse.ShopItem selectedGift = adapter.getItem(position);
        selectedGift.selected = true;
        refreshParent();
        onGiftChosen(selectedGift);
    }

    public void refreshParent() {
        GiftBoxDialog giftBoxDialog = (GiftBoxDialog)getParentFragment();
        if(giftBoxDialog != null) {
            giftBoxDialog.refreshPages();
        }
    }

    /**
     * Redraws from the current flags; the dialog calls this for each cached page.
     */
    public void refreshList() {
        if(isAdded()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecycler();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity, since the adapter is built with it.
        host = (FragmentActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            position = getArguments().getInt("POSITION");
            canShowTimeTag = getArguments().getBoolean("CAN_SHOW_TIME_EXTRA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.giftbox_fragment, container, false);
        recyclerView = view.findViewById(R.id.item_gift_box_recycler_view);
        // With four columns, a page of eight gifts fills two rows.
        layoutManager = new GridLayoutManager(getActivity(),4);
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }
}
