/*
 * Supplies the gift box pages to the view pager, one GiftBoxPageFragment per page of the shared
 * gift list. The page count follows GiftBoxData. Each fragment is cached by its position, so
 * GiftBoxDialog can reach all created pages through getPages to refresh them.
 */
package com.drarivel.chat.ui.gift;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;

public class GiftBoxPagerAdapter extends FragmentPagerAdapter {
    private boolean canShowTimeTag;
    private int pageSize;
    private HashMap<String, GiftBoxPageFragment> pages;

    public GiftBoxPagerAdapter(FragmentManager fragmentManager, boolean canShow) {
        // Defaults to eight gifts per page, matching the dialog's indicator.
        this(fragmentManager, canShow, 8);
    }

    public GiftBoxPagerAdapter(FragmentManager fragmentManager,boolean canShowTimeTag, int pageSize) {
        super(fragmentManager);
        this.canShowTimeTag = canShowTimeTag;
        this.pageSize = pageSize;
        pages = new HashMap<>();
    }

    @Override
    public int getCount() {
        return GiftBoxData.pageCount(pageSize);
    }

    @Override
    public Fragment getItem(int position) {
        GiftBoxPageFragment fragment;
        // Fragments are keyed by their position as text, so a position seen before returns the
        // same fragment.
        if(pages.containsKey(String.valueOf(position))) {
            fragment = pages.get(String.valueOf(position));
        } else {
            fragment = GiftBoxPageFragment.newInstance(position,canShowTimeTag);
            pages.put(String.valueOf(position), fragment);
        }
        return fragment;
    }

    public HashMap<String, GiftBoxPageFragment> getPages() {
        return pages;
    }
}
