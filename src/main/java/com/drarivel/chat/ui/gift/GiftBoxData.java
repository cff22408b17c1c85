/*
 * Holds the gift catalogue and the current selection in static state shared by the gift box
 * screens. fetchGifts reloads the list from the gift API when it is empty or a day old. It then
 * sorts the list by code, pads it with blank items to a multiple of eight and prefetches the
 * icons. The paging helpers cut this list into fixed-size pages. Each item's selected flag, plus
 * the separate selectedGift field, tracks what the user picked.
 */
package com.drarivel.chat.ui.gift;

import android.text.TextUtils;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.api.GiftApi;
import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.JsonUtils;
import com.drarivel.chat.utils.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiftBoxData {
    private static ShopItemListResponse.ShopItem selectedGift;
    /**
     * A single list instance serves the process and fetches refill it in place, so references
     * obtained from getGifts stay current.
     */
    private static final ArrayList<ShopItemListResponse.ShopItem> gifts = new ArrayList<>();

    /**
     * Uses ceiling division: 19 gifts with pageSize 8 gives (19 + 7) / 8 = 3 pages. A zero size
     * returns 0 instead of dividing by zero.
     */
    public static int pageCount(int pageSize) {
        if (pageSize==0){
            return 0;
        }
        return (giftCount() + pageSize - 1) / pageSize;
    }

    /**
     * Each page ends at (page + 1) * pageSize, except the last, which ends at the list end; the
     * bound check skips any index past it. With 19 gifts and size 8, page 2 returns items 16 to
     * 18. The returned list holds the same item objects, so flag changes show up in the shared
     * list.
     */
    public static ArrayList<ShopItemListResponse.ShopItem> pageGifts(int page, int pageSize) {
        int end;
        if(page == pageCount(pageSize) - 1) {
            end = giftCount();
        } else {
            end = (page + 1) * pageSize;
        }
        ArrayList<ShopItemListResponse.ShopItem> list = new ArrayList<>();
        int giftCount = giftCount();
        for(int i = page * pageSize; i < end; i++) {
            if(i < giftCount) {
                list.add(getGifts().get(i));
            }
        }
        return list;
    }
    public static void setSelectedGift(ShopItemListResponse.ShopItem selectedGift) {
        GiftBoxData.selectedGift = selectedGift;
    }

    /**
     * Checks the selected flags on the items, not the selectedGift field.
     */
    public static boolean hasSelection() {
        for(ShopItemListResponse.ShopItem gift : getGifts()) {
            if(gift.selected) {
                return true;
            }
        }
        return false;
    }

    public static void clearSelection() {
        for(ShopItemListResponse.ShopItem gift : getGifts()) {
            gift.selected = false;
        }
        resetSelectedGift();
    }
    private static void sortAndPad(ArrayList<ShopItemListResponse.ShopItem> gifts) {

        // Sorts in ascending order of code.
        Collections.sort(gifts,(item1, item2)->item1.code-item2.code);

        // pad with empty items up to a full page of eight
        int emptyCount = gifts.size() % 8;
        // For example, 19 items gives 19 % 8 = 3, so 5 blanks bring the list to 24. With 16 items
        // the count comes out as 8, and the loop adds none.
        emptyCount = 8 - emptyCount;
        while(emptyCount > 0 && emptyCount < 8) {
            gifts.add(new ShopItemListResponse.ShopItem());
            emptyCount--;
        }
    }

    public static void fetchGifts() {
        long fetchTime = PrefStore.getGoodsFetchTime();
        long elapsed = System.currentTimeMillis() - fetchTime;
        // refetch when the list is empty or the last fetch is at least a day old
        if(isEmpty() || elapsed >= 1000 * 60 * 60 * 24) {
            // The timestamp is written when the request is sent.
            PrefStore.setGoodsFetchTime(System.currentTimeMillis());
            RetrofitClient.createService(GiftApi.class).getGiftList().enqueue(new Callback<ShopItemListResponse>() {
                @Override
                public void onResponse(Call<ShopItemListResponse> call, Response<ShopItemListResponse> response) {
                    // A missing body or an empty result leaves the current list as it is. A
                    // non-empty result is saved as JSON and replaces the list.
                    ArrayList<ShopItemListResponse.ShopItem> result = response.body() == null ? null : response.body().result;
                    if(result!=null&&result.size() > 0) {
                        PrefStore.setGoodsFetchList(JsonUtils.toJson(response.body()));
                        gifts.clear();
                        gifts.addAll(result);
                        sortAndPad(gifts);

                        prefetchImages(gifts);
                    }
                }

                @Override
                public void onFailure(Call<ShopItemListResponse> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Fetches each icon into the image pipeline's disk cache before it is displayed; the blank
     * padding items have none.
     */
    private static void prefetchImages(ArrayList<ShopItemListResponse.ShopItem> gifts) {
        for(int i = 0; i < gifts.size(); i++) {
            String url = gifts.get(i).icon;
            if (!TextUtils.isEmpty(url)) {
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(url), null);
            }
            Logger.logDebug("GiftBox","prePull gift "+GiftBoxData.gifts.get(i).icon);
        }
    }

    public static ShopItemListResponse.ShopItem getSelectedGift() {
        return selectedGift;
    }

    public static ArrayList<ShopItemListResponse.ShopItem> getGifts() {
        return gifts;
    }

    public static int giftCount() {
        return gifts.size();
    }

    public static boolean isEmpty() {
        return gifts.size() == 0;
    }

    public static void resetSelectedGift() {
        GiftBoxData.selectedGift = null;

    }
}
