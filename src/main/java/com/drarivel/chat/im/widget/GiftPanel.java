/*
 * Builds a paged gift picker and sends a gift when one is tapped. loadGifts reads the gifts from
 * GiftBoxData. Only when that list is non-empty does it lay the gifts out in vp_gift as 8-item
 * pages, each a 4-column grid, with a dot indicator. A tap calls GiftApi on an IO thread and
 * handles the reply on the main thread. On success it builds a gift message for the target, either
 * stores it locally or sends it through the hosting ConversationCherryActivity, and then updates
 * the balance; on failure it opens the wallet page.
 */
package com.drarivel.chat.im.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarivel.chat.im.ConversationCherryActivity;
import com.drarivel.chat.im.adapter.GiftAdapter;
import com.drarivel.chat.im.adapter.ViewPagerAdapter;
import com.drarivel.chat.im.message.GiftMessage;
import com.drarivel.chat.im.message.ImCustomMessage;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.api.GiftApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.BalanceInfo;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.chat.ui.WalletPageLauncher;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.ui.gift.GiftBoxData;
import com.drarivel.chat.utils.JsonUtils;
import com.drarivel.video.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class GiftPanel {
    private Activity activity;
    private ViewPager viewPager;
    private IndicatorView indicator;
    private LayoutInflater inflater;
    private ViewPagerAdapter pagerAdapter;
    private List<ShopItemListResponse.ShopItem> gifts;
    private List<View> pages;
    private int softInputHeight;
    /**
     * itemHeight is half the keyboard height, using integer division: 701 gives 350. Every
     * GiftAdapter receives it, and with 4 columns and 8 items a page has two rows.
     */
    private int itemHeight;
    private String targetId;
    /**
     * pageFrom is optional. It is forwarded to the wallet page as p_f_p only when it is non-empty.
     */
    private String pageFrom;

    public GiftPanel(Activity activity, int softInputHeight, String targetId, String pageFrom) {
        this.activity = activity;
        this.softInputHeight = softInputHeight;
        this.targetId = targetId;
        this.itemHeight = this.softInputHeight / 2;
        this.pageFrom = pageFrom;
    }

    /**
     * code, name and icon are captured from the tapped item so the message can still be built when
     * the reply arrives later. The parameter targetId shadows the field of the same name.
     */
    private void sendGift(String targetId, final int code, final String name, final String icon) {
        // A new service is created for each call. subscribeOn moves the request off the main
        // thread, and observeOn delivers onNext and onError back on the main thread, where the
        // activity, the views and the Toast may be used.
        RetrofitClient.createService(GiftApi.class)
                .sendGift(code, targetId, "IM")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse<BalanceInfo>>() {
                    @Override
                    public void onNext(GenericResponse<BalanceInfo> response) {
                        super.onNext(response);

                        // The reply can arrive after the screen has closed. Without this check,
                        // the cast and the wallet launch below would act on a finishing activity.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // Any unsuccessful or empty response opens WalletPageLauncher page 1 instead
                        // of sending a message.
                        if (response != null && response.isSuccess() && response.result != null) {
                            BalanceInfo balanceInfo = response.result;

                            GiftMessage giftMessage = new GiftMessage();
                            giftMessage.setCode(code);
                            giftMessage.setName(name);
                            giftMessage.setIcon(icon);

                            // The payload is the GiftMessage serialized to JSON and wrapped with
                            // the gift domain and the IM subtype constants.
                            ImCustomMessage imCustomMessage = new ImCustomMessage(
                                    MessageConst.DOMAIN_GIFT,
                                    MessageConst.SUBTYPE_GIFT_IM,
                                    JsonUtils.toJson(giftMessage));
                            // The message is addressed to targetId as a private conversation.
                            Message recMsg =
                                    Message.obtain(
                                            targetId, Conversation.ConversationType.PRIVATE, imCustomMessage);

                            // The activity must be a ConversationCherryActivity here, or the cast
                            // throws. When isExchangeable is true, the message is stored locally
                            // as already sent and added to the list. Otherwise it goes through
                            // sendMessage.
                            if (balanceInfo.isExchangeable()) {
                                // Save the message to the local database.
                                recMsg.setSentStatus(Message.SentStatus.SENT);
                                recMsg.setMessageDirection(Message.MessageDirection.SEND);

                                // The last argument is null, so no callback observes the result of
                                // the local insert. addMessage is called at once, without waiting
                                // for it.
                                RongIMClient.getInstance().insertOutgoingMessage(
                                        recMsg.getConversationType(), recMsg.getTargetId(),
                                        recMsg.getSentStatus(), imCustomMessage, null);
                                ((ConversationCherryActivity) activity).addMessage(recMsg);
                            } else {
                                ((ConversationCherryActivity) activity).sendMessage(recMsg);
                            }

                            // These run in both branches above, and each takes the new balance
                            // from the reply.
                            UserSession.setBalance(balanceInfo.balance);
                            UserBalanceManager.getInstance().updateCoins(balanceInfo.balance);
                        } else {
                            // cr_k_from is always set, while p_f_p is added only when pageFrom is
                            // non-empty. The wallet page then opens with index 1.
                            Bundle bundle = new Bundle();
                            bundle.putString("cr_k_from", "cr_imgift");
                            if (!TextUtils.isEmpty(pageFrom)) {
                                bundle.putString("p_f_p", pageFrom);
                            }
                            WalletPageLauncher.openPage(activity, bundle, 1);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // When an error reaches onError, only a toast is shown. No message is
                        // built and the balance is left unchanged.
                        Toast.makeText(activity, R.string.chat_send_gift_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void bindGiftClick(GiftAdapter adapter) {
        // The position counts within this page's slice, so the gift is read from the adapter's
        // data rather than from gifts.
        adapter.setOnItemClickListener((absQuickAdapter, view, position) -> {
            ShopItemListResponse.ShopItem shopItem = (ShopItemListResponse.ShopItem) absQuickAdapter.getData().get(position);
            sendGift(targetId, shopItem.code, shopItem.name, shopItem.icon);
        });
    }

    private void setupViewPager() {
        buildPages();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setCurrentIndicator(position);
            }
        });
        indicator.setIndicatorCount(viewPager.getAdapter().getCount());
        indicator.setCurrentIndicator(viewPager.getCurrentItem());
    }

    private void buildPages() {
        // The page count is ceil(size/8). For example, 19 gifts give 3 pages holding 8, 8 and 3.
        int pageCount = (int) Math.ceil((((double) gifts.size()) * 1.0d) / ((double) (4 * 2)));
        for (int i = 0; i < pageCount; i++) {
            RecyclerView page = (RecyclerView) inflater.inflate(R.layout.item_gift_vprecy, viewPager, false);
            page.setLayoutManager(new GridLayoutManager(activity, 4));
            // The last page takes the remainder of the list, and every other page takes a full
            // 8-item slice. Each slice is a subList view of gifts.
            GiftAdapter adapter = i == pageCount + (-1) ? new GiftAdapter(gifts.subList(i * (4 * 2), gifts.size()), itemHeight, i, 4 * 2) : new GiftAdapter(gifts.subList(i * (4 * 2), (i + 1) * (4 * 2)), itemHeight, i, 4 * 2);
            bindGiftClick(adapter);
            page.setAdapter(adapter);
            pages.add(page);
        }
    }

    public void loadGifts() {
        gifts = GiftBoxData.getGifts();
        // A null or empty list leaves the pager, indicator and pages unset, so setupViewPager
        // never runs and the panel stays empty.
        if (gifts != null && !gifts.isEmpty()) {
            viewPager = activity.findViewById(R.id.vp_gift);
            indicator = activity.findViewById(R.id.ind_gift);
            inflater = LayoutInflater.from(activity);
            pages = new ArrayList<>();
            pagerAdapter = new ViewPagerAdapter(pages);
            setupViewPager();
        }
    }
}
