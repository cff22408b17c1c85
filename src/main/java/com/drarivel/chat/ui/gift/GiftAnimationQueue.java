/*
 * Shows gift notifications as animated banners in two slots, a top one and a bottom one, each a
 * GiftBannerView wrapping a layout. A new gift first joins the pending list of a busy banner that
 * is already showing the same sender. Otherwise it waits in a shared overflow queue until showNext
 * finds a free slot. Each banner chains its steps through animator listeners: it slides in, pops
 * the gift icon and bounces the count. Then it either replays the count for the next gift from the
 * same sender or, after a one-second pause, slides out. When a banner has slid out with nothing
 * pending, it turns idle and calls showNext to drain the overflow queue.
 */
package com.drarivel.chat.ui.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.Logger;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.LinkedList;
import java.util.Queue;

public class GiftAnimationQueue {
    private Fragment fragment;
    private GiftBannerView topBanner;
    private GiftBannerView bottomBanner;

    public GiftAnimationQueue(Fragment fragment, View topLayout, View bottomLayout) {
        this.fragment = fragment;
        topBanner = new GiftBannerView(topLayout, R.drawable.live_gift_1_bg);
        bottomBanner = new GiftBannerView(bottomLayout, R.drawable.live_gift_2_bg);
    }

    /**
     * Holds gifts whose sender matched neither busy banner; showNext polls them in arrival order.
     */
    private final Queue<GiftItemInfo> queue = new LinkedList<>();

    /**
     * When the bottom slot is free it is filled first, and when both slots are busy nothing leaves
     * the queue. Polled gifts from the sender of the busy banner join that banner's pending list.
     * The loop stops at the first gift shown in the free slot, or when the queue runs dry.
     */
    void showNext() {
        if(!bottomBanner.idle) {
            if(!topBanner.idle)
                return;

            // With the bottom busy and the top free, gifts from the bottom banner's sender stay
            // with it, and the first other gift goes to the top.
            while (true) {
                final GiftItemInfo next = queue.poll();
                if(next != null) {
                    if(!bottomBanner.tryQueue(next)) {
                        topBanner.show(next);
                        break;
                    }
                } else {
                    break;
                }
            }
        } else {
            // With the bottom free, a busy top banner takes its own sender's gifts, and the first
            // other gift starts the bottom banner. When both are free, tryQueue on the idle top
            // returns false, so the first gift goes to the bottom.
            while (true) {
                final GiftItemInfo next = queue.poll();
                if(next != null) {
                    if(!topBanner.tryQueue(next)) {
                        bottomBanner.show(next);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Builds the banner data from the signed-in user as sender and from the shop item's icon, name
     * and quantity.
     */
    public void enqueue(ShopItemListResponse.ShopItem item) {
        GiftItemInfo giftItemInfo = new GiftItemInfo();
        UserInfo userInfo = UserSession.getCurrentUser();
        if(userInfo != null) {
            // A user id that is not a number is only logged, so fromUid keeps its default value.
            try {
                giftItemInfo.fromUid = Long.parseLong(userInfo.getUserId());
            }catch (NumberFormatException e){
                Logger.logDebug("TAG",e.getMessage());
            }
            giftItemInfo.extraInfo = userInfo.getAvatar();
            giftItemInfo.nickName = userInfo.getNickName();
        }
        giftItemInfo.giftUrl = item.icon;
        giftItemInfo.productionName = item.name;
        giftItemInfo.recentGiftCount = item.quantity;
        enqueue(giftItemInfo);
    }
    /**
     * The bottom banner is asked first, then the top; each one accepts a gift only while busy with
     * the same sender. Anything else goes to the overflow queue, and showNext decides at once
     * whether a slot can take it.
     */
    public void enqueue(GiftItemInfo info) {

        if (bottomBanner.tryQueue(info)) {
            return;
        }

        if (topBanner.tryQueue(info)) {
            return;

        }
        queue.offer(info);
        showNext();
    }

    /**
     * Represents one banner slot: idle and currentUid record whether it is showing and for whom.
     * pending holds further gifts from that sender, which are shown by replaying only the count
     * animation.
     */
    class GiftBannerView implements Handler.Callback, View.OnClickListener {
        Context context;

        /**
         * The three animators are built with placeholder values of 0 to 0. show, playIconAnimation
         * and exit set the real positions from the view widths just before each start.
         */
        ObjectAnimator enterAnimator;
        ObjectAnimator iconAnimator;
        ObjectAnimator exitAnimator;

        private final Queue<GiftItemInfo> pending = new LinkedList<>();
        /**
         * Because it is built from this callback, the handler runs the delayed exit message on the
         * thread that created the banner.
         */
        private Handler handler;

        private boolean idle = true;
        /**
         * Compared with a gift's fromUid in tryQueue only while the banner is busy, and reset to
         * -1 when the banner goes idle.
         */
        private long currentUid;

        private View container;
        private SimpleDraweeView avatarView;
        private TextView nameView;
        private TextView messageView;
        private TextView countView;
        private SimpleDraweeView giftIconView;

        public GiftBannerView(View view, int backgroundRes) {
            this.context = view.getContext();
            this.container = view;
            handler = new Handler(this);

            final View info = view.findViewById(R.id.info);

            info.setBackgroundResource(backgroundRes);

            avatarView = view.findViewById(R.id.user_icon);
            avatarView.setOnClickListener(this);
            nameView = view.findViewById(R.id.user_name);
            messageView = view.findViewById(R.id.gift_msg);
            countView = view.findViewById(R.id.count);
            giftIconView = view.findViewById(R.id.gift_icon);

            enterAnimator = ObjectAnimator.ofFloat(view, "x", 0f, 0f).setDuration(400);
            enterAnimator.addListener(slideListener);
            iconAnimator = ObjectAnimator.ofFloat(giftIconView, "x", 0f, 0f).setDuration(300);
            iconAnimator.addListener(popListener);
            exitAnimator = ObjectAnimator.ofFloat(view, "x", 0f, 0f).setDuration(400);
            exitAnimator.addListener(exitListener);
        }

        /**
         * The pivot is centred horizontally and three quarters of the way down, so the scaling
         * grows from near the bottom of the count text.
         */
        private void playCountAnimation() {
            countView.setVisibility(View.VISIBLE);
            int width = countView.getWidth();
            int height = countView.getHeight();
            countView.setPivotX(0.5F * width);
            countView.setPivotY(0.75F * height);
            // For the first 100 ms the count slides in from two view widths to the left and two
            // heights up. Meanwhile it shrinks from 2.3x to zero and fades in from 0.7 to full.
            AnimatorSet slideIn = new AnimatorSet();
            ObjectAnimator slideX = ObjectAnimator.ofFloat(countView, "translationX", countView.getWidth() * -2.0F, 0.0F).setDuration(100);
            ObjectAnimator slideY = ObjectAnimator.ofFloat(countView, "translationY", countView.getHeight() * -2.0F, 0.0F).setDuration(100);
            ObjectAnimator shrinkX = ObjectAnimator.ofFloat(countView, "scaleX", 2.3F, 0.0F).setDuration(100);
            ObjectAnimator shrinkY = ObjectAnimator.ofFloat(countView, "scaleY", 2.3F, 0.0F).setDuration(100);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(countView, "alpha", 0.7F, 1.0F).setDuration(100);
            slideIn.playTogether(slideX, slideY, shrinkX, shrinkY, fadeIn);
            // Next the scale bounces from 0 to 1.3 to 0.8 to 1 over 300 ms. The alpha flicker runs
            // for 800 ms, so this stage lasts 800 ms before scheduleListener fires.
            AnimatorSet bounce = new AnimatorSet();
            ObjectAnimator bounceX = ObjectAnimator.ofFloat(countView, "scaleX", 0.0F, 1.3F, 0.8F, 1.0F).setDuration(300);
            ObjectAnimator bounceY = ObjectAnimator.ofFloat(countView, "scaleY", 0.0F, 1.3F, 0.8F, 1.0F).setDuration(300);
            ObjectAnimator flicker = ObjectAnimator.ofFloat(countView, "alpha", 1.0F, 1.0F, 0.7F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F).setDuration(800);
            bounce.playTogether(bounceX, bounceY, flicker);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(slideIn, bounce);
            animatorSet.addListener(scheduleListener);
            animatorSet.start();
        }

        /**
         * Uses the fragment's context when the banner has none; without any context the icon does
         * not animate.
         */
        private void playIconAnimation() {

            Context context = this.context;
            if(context == null) {
                context = fragment.getContext();
            }
            if(context == null) {
                return;
            }
            int giftMarginLeft = context.getResources().getDimensionPixelSize(R.dimen.live_gift_gift_margin_left);
            // Four keyframes make three 100 ms segments. The icon slides from its own width off
            // the left edge to the margin in the first segment, then holds there for 200 ms.
            this.iconAnimator.setFloatValues(-giftIconView.getWidth(), giftMarginLeft, giftMarginLeft, giftMarginLeft);
            iconAnimator.start();
        }

        /**
         * During the enter slide, the icon and count stay hidden until their own animations reveal
         * them, and the end of the slide starts the icon pop.
         */
        private final AnimatorListenerAdapter slideListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                giftIconView.setVisibility(View.INVISIBLE);
                countView.setVisibility(View.INVISIBLE);
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playIconAnimation();
            }
        };

        /**
         * The end of the icon pop starts the count animation.
         */
        private final AnimatorListenerAdapter popListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                giftIconView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playCountAnimation();
            }
        };

        private final AnimatorListenerAdapter scheduleListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleNext(40);
            }
        };

        /**
         * After the banner slides out, a pending gift re-enters with a full slide. Otherwise the
         * banner is marked idle with currentUid set to -1, and the overflow queue gets a chance at
         * this slot.
         */
        private final AnimatorListenerAdapter exitListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setVisibility(View.INVISIBLE);
                final GiftItemInfo info = pending.poll();
                if(info != null) {
                    show(info);
                } else {
                    currentUid = -1;
                    idle = true;
                    showNext();
                }
            }
        };

        void exit() {
            // Slides from x 0 to minus its own width, fully off the left edge.
            exitAnimator.setFloatValues(0f, -container.getWidth());
            exitAnimator.start();

        }

        /**
         * Runs after each count animation ends. A further gift from the same sender rebinds the
         * views and replays only the count, which keeps the banner on screen. Otherwise all queued
         * handler messages are dropped first, so only one exit timer is ever pending.
         */
        void scheduleNext(int delay) {
            final GiftItemInfo next = pending.poll();
            if(next != null) {
                bind(next);
                playCountAnimation();
            } else {
                // message 20 slides the banner out after a second
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(20, 1000);
            }
        }

        /**
         * Returns false whenever the banner is idle, so an idle banner never takes a gift this
         * way. A busy banner accepts only gifts whose fromUid equals currentUid.
         */
        public boolean tryQueue(GiftItemInfo info) {

            if (idle) {
                return false;
            }

            if (currentUid == info.fromUid) {
                pending.offer(info);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Marks the banner busy before the slide starts, so gifts arriving during the animation
         * can already queue on it.
         */
        void show(GiftItemInfo info) {
            bind(info);
            idle = false;
            // The banner starts with 9 dp of it showing at the left edge. For example, a 300 px
            // banner where 9 dp is 27 px starts at x = -273 and slides to 0.
            enterAnimator.setFloatValues(-container.getWidth() + DisplayUtils.dpToPx(9), 0);
            enterAnimator.start();
        }

        /**
         * Also records the sender, which tryQueue matches later.
         */
        void bind(GiftItemInfo info) {
            currentUid = info.fromUid;
            avatarView.setImageURI(info.extraInfo);
            nameView.setText(info.nickName);
            messageView.setText(context.getString(R.string.send_gift_text, String.valueOf(info.recentGiftCount), info.productionName));

            giftIconView.setImageURI(info.giftUrl);

            countView.setText(context.getString( R.string.x, String.valueOf(info.recentGiftCount)));
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 20:
                    exit();
                    break;
                case 30:
                    scheduleNext(30);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
