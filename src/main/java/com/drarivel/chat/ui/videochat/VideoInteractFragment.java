/*
 * Drives the overlay shown during a video call: the peer's profile header, a text chat log,
 * sending and receiving gifts, and a countdown of paid minutes. Incoming IM messages reach it
 * through a weakly held listener that is registered in onCreate and removed in onDestroy, and they
 * feed either the chat log or the gift animation queue. Coin balance comes from UserBalanceManager
 * through checkBalance, which stores it and divides it by the configured price into minutes for
 * startCountdown. Payments made in the host's dialogs return through a weak pay callback that
 * reruns that check. The activity must implement VideoChatHost to end calls, handle time-up and
 * show the pay dialogs; otherwise those steps are skipped.
 */
package com.drarivel.chat.ui.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.im.ImManager;
import com.drarivel.chat.im.message.BaseCustomMessage;
import com.drarivel.chat.im.message.CustomMessage;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.chat.network.model.VideoChatConfig;
import com.drarivel.chat.network.model.VipCoinInfo;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.ui.gift.GiftAnimationQueue;
import com.drarivel.chat.ui.gift.GiftBoxData;
import com.drarivel.chat.ui.gift.GiftBoxDialog;
import com.drarivel.chat.ui.gift.GiftItemInfo;
import com.drarivel.chat.ui.my.HolderActions;
import com.drarivel.chat.ui.my.PayDialogFragment;
import com.drarivel.chat.utils.CommonConfigUtil;
import com.drarivel.chat.utils.FormatUtils;
import com.drarivel.chat.utils.KeyboardUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import retrofit2.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInteractFragment extends Fragment implements View.OnClickListener {

    private ChatLiveAdapter chatAdapter;
    private RecyclerView chatLog;
    private View inputLayout;
    private EditText inputEdit;
    private View giftButton;
    private GiftAnimationQueue liveGiftLog;
    /**
     * Null when the activity does not implement VideoChatHost; every use checks for that.
     */
    private VideoChatHost host;
    /**
     * Read from the k_peerbean argument in onCreate; the header, chat and gift code all read it,
     * so the arguments must carry it.
     */
    private PeerInfo peer;
    private SimpleDraweeView userIcon;
    private Group balanceGroup;
    private TextView userName, countryAge, balanceView;
    private TextView countdownView;
    /**
     * The paid-time countdown; startCountdown cancels and replaces it, and onDestroy cancels it.
     */
    private CountDownTimer callTimer;
    /**
     * True from onCreateView until the first startCountdown call, which reads it to choose the
     * recharge prompt rules.
     */
    private boolean freeTrial;
    /**
     * Code of the last received gift and how many of that code arrived in a row; comboTimer resets
     * both to 0.
     */
    private int lastGiftCode;
    private int giftComboCount;
    private GiftBoxDialog giftBox;
    /**
     * giftBoxOpen tracks whether the gift box is showing; giftBoxOpened stays true once it has
     * been shown.
     */
    private boolean giftBoxOpen, giftBoxOpened;
    private Call<GenericResponse<VipCoinInfo>> apiCall;
    /**
     * Last known coin balance, kept by saveBalance and used as the starting balance of a newly
     * created gift box.
     */
    private long coinBalance;
    /**
     * One instance created with the fragment, so the object added in onCreate is the same one
     * removed in onDestroy.
     */
    private WeakMessageListener messageListener = new WeakMessageListener(this);
    private Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity act = getActivity();
        if (act instanceof VideoChatHost) {
            host = (VideoChatHost) act;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            peer = getArguments().getParcelable("k_peerbean");
        }

        // Gift messages and in-video chat arrive under these two keys; WeakMessageListener routes
        // each.
        ImManager.getInstance().addListener(MessageConst.DOMAIN_GIFT, messageListener);
        ImManager.getInstance().addListener("CHAT_IN_VIDEO", messageListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts in trial mode, so the next countdown follows the trial prompt
        // rules.
        freeTrial = true;
        View rootView = inflater.inflate(R.layout.fgmt_video_interact, container, false);
        initViews(rootView);
        setupAvatar();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops IM delivery into a destroyed fragment; the weak reference only
        // covers the case where the fragment has already been collected.
        ImManager.getInstance().removeListener(MessageConst.DOMAIN_GIFT, messageListener);
        ImManager.getInstance().removeListener("CHAT_IN_VIDEO", messageListener);

        // Cancelling keeps onFinish from calling host.onTimeUp after the fragment is gone.
        if (callTimer != null) {
            callTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (apiCall != null && !apiCall.isCanceled()) {
            apiCall.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.close_btn:
                if (host != null) {
                    host.closeCall();
                }
                break;

            case R.id.message_btn:
                updateInputVisibility(true);
                break;

            case R.id.gift_btn:
                // Starts fetching the gift list before the box is shown.
                GiftBoxData.fetchGifts();
                showGiftBox();
                break;

            case R.id.send_btn:
                // Whitespace-only input returns without sending.
                String text = inputEdit.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                sendText(text);
                break;

            case R.id.tv_countdown:
                showWalletDialog();
                break;
        }
    }


    /**
     * With an IM token, the text is sent to the peer's private conversation and added to the log
     * only after the send succeeds; on error a toast appears and the typed text stays, since only
     * appendSelfChat clears the input. Without a token it is only shown locally.
     */
    private void sendText(String text) {
        if (UserSession.hasRongCloudToken()) {
            // The CHAT_IN_VIDEO key and subtype "2001" are what WeakMessageListener accepts as
            // chat on the receiving side.
            final CustomMessage cm = new CustomMessage("CHAT_IN_VIDEO", "2001", text);
            final Message msg = Message.obtain(String.valueOf(peer.peerId), Conversation.ConversationType.PRIVATE, cm);
            msg.setObjectName("newmeet:custom");

            RongIMClient.getInstance().sendMessage(msg, null, null, new IRongCallback.ISendMessageCallback() {
                @Override
                public void onAttached(Message message) {
                }

                @Override
                public void onSuccess(Message message) {
                    appendSelfChat(text);
                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode e) {
                    Toast.makeText(MeetCherryApp.getAppContext(), R.string.send_chat_msg_fail, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            appendSelfChat(text);
        }
    }

    private void scrollToBottom() {
        // With zero or one item nothing is scrolled; stackFromEnd already shows such a list from
        // the bottom.
        if (chatAdapter.getItemCount() > 1) {
            chatLog.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /** The one pay callback that both the host's recharge and wallet dialogs are given. */
    private final WeakCallback hostCallback = new WeakCallback(this);

    /**
     * Both dialogs go through the host with the same weak callback, so a successful payment leads
     * to recheckBalance.
     */
    private void showRechargeDialog() {
        if (host != null) {
            host.showRechargeDialog(hostCallback);
        }
    }

    private void showWalletDialog() {
        if (host != null) {
            host.showWalletDialog(hostCallback);
        }
    }

    /**
     * Needs initViews to have bound the header views and peer to be set. A gender of 1 picks the
     * female placeholder and any other value the male one; the placeholder shows until the avatar
     * URL loads.
     */
    private void setupAvatar() {
        int placeholder = R.drawable.meet_default_header_icon_male;
        if (peer.gender == 1) {
            placeholder = R.drawable.meet_default_header_icon_female;
        }
        userIcon.getHierarchy().setPlaceholderImage(placeholder);
        userIcon.setImageURI(peer.avatarUrl);
        userName.setText(peer.nickname);

        // An age of 0 or less is left out and only the formatted country is shown.
        if (peer.age > 0) {
            countryAge.setText(getString(R.string.country_age, FormatUtils.formatCountry(peer.countryCode), peer.age));
        } else {
            countryAge.setText(getString(R.string.country, FormatUtils.formatCountry(peer.countryCode)));
        }

        // The peer's balance is shown only when it is positive and the current user isBaby;
        // tapping it opens a popup with the balance and unit price.
        if (peer.balance > 0 && UserSession.isBaby()) {
            balanceGroup.setVisibility(View.VISIBLE);
            balanceView.setText(String.valueOf(peer.balance));
            balanceView.setOnClickListener(view -> {
                try {
                    BalancePopup popup = new BalancePopup(getActivity(), peer.balance, peer.unitPrice);
                    popup.showAsDropDown(balanceView);
                } catch (Exception ex) {
                    // the popup is optional; failures to show it are ignored
                }
            });
        } else {
            balanceGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the full check rather than only saving, so a topped-up balance restarts the countdown
     * with the minutes it now buys.
     */
    private void recheckBalance() {
        checkBalanceAndRecharge(false);
    }

    /**
     * Holds the fragment weakly so a pay dialog kept by the host does not keep a destroyed
     * fragment in memory.
     */
    private static class WeakCallback implements PayDialogFragment.PayCallback {
        WeakReference<VideoInteractFragment> fragmentRef;

        WeakCallback(VideoInteractFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private VideoInteractFragment getFragment() {
            if (fragmentRef != null) {
                return fragmentRef.get();
            }

            return null;
        }

        @Override
        public void onSuccess() {
            VideoInteractFragment fragment = getFragment();
            // Acts only while the fragment is still added, since the balance check touches its
            // views and host.
            if (fragment != null && fragment.isAdded()) {
                fragment.recheckBalance();
            }
        }

        @Override
        public void onFailed(int errorCode) {

        }

        @Override
        public void onPaytmSelected() {

        }

        @Override
        public void onPaytmAvailable() {
            HolderActions.onDetach(this);
        }

        @Override
        public void onGooglePaySelected() {

        }

        @Override
        public void onPayClicked() {
            HolderActions.onRecycle(this);
        }

    }

    /**
     * Routes IM messages to the fragment while holding it only weakly; messages that arrive after
     * it has been collected are dropped.
     */
    private static class WeakMessageListener implements ImManager.MessageListener {
        WeakReference<VideoInteractFragment> fragmentRef;

        public WeakMessageListener(VideoInteractFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private VideoInteractFragment getFragment() {
            if (fragmentRef != null) {
                return fragmentRef.get();
            }

            return null;
        }

        @Override
        public void onMessage(String convType, BaseCustomMessage msg) {
            // Only CustomMessage instances are handled; any other message type is ignored.
            if (!(msg instanceof CustomMessage)) {
                return;
            }

            String subType = msg.getSubType();
            // Gift-domain messages always return here, whatever their subtype, so they never reach
            // the chat branch.
            if (TextUtils.equals(convType, MessageConst.DOMAIN_GIFT)) {
                if (TextUtils.equals(subType, MessageConst.SUBTYPE_GIFT_VIDEO)) {
                    VideoInteractFragment fragment = getFragment();
                    if (fragment != null) {
                        fragment.onGiftReceived(msg);
                    }
                }
                return;
            }

            if (TextUtils.equals(convType, "CHAT_IN_VIDEO")) {
                if (TextUtils.equals(subType, "2001")) {
                    VideoInteractFragment fragment = getFragment();
                    if (fragment != null) {
                        fragment.showReceivedChat(msg);
                    }
                }
            }

        }
    }

    /**
     * Adds the received body to the log with the peer's avatar and gender, then scrolls to it.
     */
    private void showReceivedChat(BaseCustomMessage msg) {
        String body = msg.getBody();
        ChatLiveAdapter.ChatLiveItem ci = new ChatLiveAdapter.ChatLiveItem(peer.avatarUrl, body, 2, peer.gender, 1);

        chatAdapter.addItem(ci);
        scrollToBottom();
    }

    /**
     * Example: two gifts with code 5 less than 3 seconds apart get combo counts 1 and 2; a gift
     * with code 7 next resets the count to 1; after 3 quiet seconds comboTimer clears both values,
     * so the next gift starts again at 1.
     */
    private void onGiftReceived(BaseCustomMessage msg) {
        // the body is JSON carrying the gift's code, name and icon
        try {
            JSONObject json = new JSONObject(msg.mBody);
            int code = json.getInt("code");
            String name = json.getString("name");
            String icon = json.getString("icon");

            // Either branch restarts the 3-second window; only the count differs.
            if (lastGiftCode == code) {
                giftComboCount++;
                if (comboTimer != null) {
                    comboTimer.cancel();
                    comboTimer.start();
                }
            } else {
                giftComboCount = 1;
                if (comboTimer != null) {
                    comboTimer.cancel();
                    comboTimer.start();
                }
            }
            lastGiftCode = code;

            // The sender shown is always the peer, with the current combo count.
            GiftItemInfo gii = GiftItemInfo.create(code, name, icon, peer.peerId, peer.avatarUrl, peer.nickname, giftComboCount);
            liveGiftLog.enqueue(gii);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs for 3 seconds after the latest gift; onTick does nothing and only the end matters,
     * where the combo is cleared.
     */
    private CountDownTimer comboTimer = new CountDownTimer(3000, 100) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            giftComboCount = 0;
            lastGiftCode = 0;
        }
    };

    private void initViews(View view) {
        userIcon = view.findViewById(R.id.user_icon);
        userName = view.findViewById(R.id.user_name);
        countryAge = view.findViewById(R.id.tv_country_age);

        balanceGroup = view.findViewById(R.id.balance_group);
        balanceView = view.findViewById(R.id.tv_balance);

        // Hidden until a countdown reaches 120 or 60 seconds. Tapping it opens the wallet dialog.
        countdownView = view.findViewById(R.id.tv_countdown);
        countdownView.setVisibility(View.GONE);
        countdownView.setOnClickListener(this);

        chatLog = view.findViewById(R.id.chat_log);
        chatLog.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        // New entries stack from the bottom, like a chat.
        lm.setStackFromEnd(true);
        chatLog.setLayoutManager(lm);
        chatAdapter = new ChatLiveAdapter(getContext());
        chatLog.setAdapter(chatAdapter);

        giftButton = view.findViewById(R.id.gift_btn);
        giftButton.setOnClickListener(this);
        // Users for whom isBaby is true cannot send gifts, so the button is hidden.
        if (UserSession.isBaby()) {
            giftButton.setVisibility(View.GONE);
        }

        view.findViewById(R.id.message_btn).setOnClickListener(this);
        view.findViewById(R.id.send_btn).setOnClickListener(this);
        view.findViewById(R.id.close_btn).setOnClickListener(this);

        inputLayout = view.findViewById(R.id.input_layout);
        inputEdit = view.findViewById(R.id.input_edit);
        // Touching the empty area hides the keyboard; returning false leaves the touch unconsumed
        // for the views beneath.
        view.findViewById(R.id.blank_layer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(inputEdit);
                return false;
            }
        });

        View logRoot1 = view.findViewById(R.id.live_gift_log1);
        View logRoot2 = view.findViewById(R.id.live_gift_log2);
        // The queue plays gift animations in these two slots.
        liveGiftLog = new GiftAnimationQueue(this, logRoot1, logRoot2);
    }

    /**
     * Replaces any running countdown with one lasting the given minutes, which ends in
     * host.onTimeUp(). The time is shown only in the last 120 seconds. The recharge dialog is
     * shown at 120 or at 60 seconds, depending on the trial state.
     */
    void startCountdown(long minutes) {
        if (callTimer != null) {
            // Hiding first means a replaced countdown shows nothing until the new one reaches 120
            // or 60 seconds.
            countdownView.setVisibility(View.GONE);
            callTimer.cancel();
        }

        final Drawable redDrawable = getResources().getDrawable(R.mipmap.ic_fee_countdown_red);
        final Drawable blueDrawable = getResources().getDrawable(R.mipmap.ic_fee_countdown_blue);
        // The extra 100 ms keeps the rounded first tick at the full count, for example 2 minutes
        // gives 120100 ms, which rounds to 120, and each second after that rounds to a whole
        // value, so the exact checks against 120 and 60 can match.
        callTimer = new CountDownTimer(minutes * 60 * 1000 + 100, 1000) {
            // Seconds left at which the red (60) and blue (120) icons and prompts apply.
            int redAt = 60;
            int blueAt = 120;
            // whether the free trial was still active when this countdown was created
            boolean startedInFreeTrial;
            // Also assigns startedInFreeTrial. This flag is true only for a 1-minute countdown
            // outside the trial. Such a countdown's first tick is already 60, so 120 is never
            // reached and the recharge dialog is shown at 60 instead.
            boolean freeTrialUsed = !(startedInFreeTrial = freeTrial) && minutes == 1;

            @Override
            public void onTick(long l) {
                // Rounding absorbs small tick delays, for example l of 59950 or 60100 both become
                // 60.
                long seconds = Math.round(l / 1000.);
                // Above 120 seconds left, the text is not updated.
                if (seconds <= blueAt) {
                    countdownView.setText(getString(R.string.tv_fee_countdown, seconds));

                    // In the trial, a 2-minute countdown prompts at 60 instead of 120. Outside
                    // the trial, a countdown of 2 minutes or more prompts at 120 and not again
                    // at 60. A 1-minute countdown in the trial never prompts.
                    if (seconds == redAt) {
                        if (freeTrialUsed) {
                            showRechargeDialog();
                        }
                        countdownView.setVisibility(View.VISIBLE);
                        countdownView.setCompoundDrawablesWithIntrinsicBounds(redDrawable, null, null, null);
                    } else if (seconds == blueAt) {
                        // In a trial 2-minute countdown this sets freeTrialUsed without prompting,
                        // so the 60-second branch prompts instead.
                        if (startedInFreeTrial && minutes == 2) {
                            freeTrialUsed = true;
                        } else {
                            freeTrialUsed = false;
                            showRechargeDialog();
                        }

                        countdownView.setVisibility(View.VISIBLE);
                        countdownView.setCompoundDrawablesWithIntrinsicBounds(blueDrawable, null, null, null);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached when the paid minutes run out; the host decides what ending the time
                // means.
                if (host != null) {
                    host.onTimeUp();
                }
            }
        };
        callTimer.start();
        // Cleared only after the timer is built, because its freeTrialUsed initializer reads
        // freeTrial; every later countdown, such as one after a top-up, follows the non-trial
        // rules.
        freeTrial = false;
    }


    /**
     * Uses the current user's avatar and sex, or an empty URL and 0 when no user is stored, then
     * clears the input.
     */
    private void appendSelfChat(String text) {
        UserInfo user = UserSession.getCurrentUser();
        String headUrl = "";
        if (user != null) {
            headUrl = user.getAvatar();
        }
        ChatLiveAdapter.ChatLiveItem ci = new ChatLiveAdapter.ChatLiveItem(headUrl, text, 1, user != null ? user.sex : 0, 1);

        chatAdapter.addItem(ci);
        inputEdit.setText("");
        scrollToBottom();
    }

    /**
     * Keeps the session, this fragment and any existing gift box on the same balance. A box
     * created later starts from coinBalance.
     */
    private void saveBalance(long balance) {
        coinBalance = balance;
        UserSession.setBalance(balance);
        if (giftBox != null) {
            giftBox.setBalance(coinBalance);
        }
    }

    private void updateInputVisibility(boolean visible) {
        // Ignored while the fragment is paused or hidden, so the keyboard is never shown for a
        // field the user cannot see.
        if (!isResumed() || !isVisible()) {
            return;
        }

        if (visible) {
            // Focus is requested first so the keyboard opens for this field.
            inputEdit.requestFocus();
            inputLayout.setVisibility(View.VISIBLE);
            KeyboardUtils.showKeyboard(inputEdit);
        } else {
            inputLayout.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboard(inputEdit);
        }
        scrollToBottom();
    }

    /**
     * Public entry for the host; it applies the same resumed and visible guard.
     */
    public void setInputVisible(boolean visible) {
        updateInputVisibility(visible);
    }

    public void onFreeTimeUp() {
        // Used when no common config is available; otherwise the configured video chat price goes
        // into the tip.
        int price = 30;
        VideoChatConfig config = CommonConfigUtil.getCommonConfig();
        if (config != null) {
            price = config.videoChatPrice;
        }

        String tip = getString(R.string.fake_free_video_time_tip, price);
        // The tip is added to the chat log with the peer's avatar and gender.
        ChatLiveAdapter.ChatLiveItem ci = new ChatLiveAdapter.ChatLiveItem(peer.avatarUrl, tip, 4, peer.gender, 1);

        chatAdapter.addItem(ci);
        scrollToBottom();
    }

    /**
     * Fetches the balance. With rechargeEnough it only stores it; otherwise checkBalance also
     * restarts the countdown or ends the time. A failed fetch ends the call through the host.
     */
    void checkBalanceAndRecharge(final boolean rechargeEnough) {
        // Users for whom isBaby is true are never charged, so no balance is fetched and no
        // countdown starts.
        if (UserSession.isBaby()) {
            return;
        }

        UserBalanceManager.getInstance().fetchBalance(new Function1<VipCoinInfo, Unit>() {
            @Override
            public Unit invoke(VipCoinInfo vipCoinInfo) {
                Activity activity = getActivity();
                // The fetch finishes later, so the result is dropped if the activity is finishing
                // or the fragment is no longer attached.
                if (activity == null || activity.isFinishing() || !isAdded() || isDetached()) {
                    return null;
                }

                long coin = vipCoinInfo.getCoin();
                if (rechargeEnough) {
                    saveBalance(coin);
                } else {
                    checkBalance(coin);
                }

                return null;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded() || isDetached()) {
                    return null;
                }
                // Without a known balance the call cannot be billed, so it is closed.
                if (host != null) {
                    host.closeCall();
                }

                return null;
            }
        });
    }

    /**
     * Example: 95 coins at a price of 30 give 95 / 30 = 3 whole minutes, so a 3-minute countdown
     * starts; 20 coins give 0 and the host's onTimeUp is called at once. A missing config or a
     * price of 0 also gives 0.
     */
    private void checkBalance(long coin) {
        saveBalance(coin);

        long coinTime = 0;
        VideoChatConfig config = CommonConfigUtil.getCommonConfig();
        if (config != null) {
            int price = config.videoChatPrice;
            if (price != 0) {
                coinTime = coin / price;
            }
        }

        if (coinTime > 0) {
            startCountdown(coinTime);
        } else {
            if (host != null) {
                host.onTimeUp();
            }
        }
    }

    /**
     * The dialog and its send callback are created once and reused; later calls only replace the
     * listener and show the same box again.
     */
    public void showGiftBox() {
        if (giftBox == null) {
            // Starts from coinBalance; saveBalance updates the box after that.
            giftBox = GiftBoxDialog.newInstance(peer.peerId, false, coinBalance);
            giftBox.setCallback(new GiftBoxDialog.GiftSendCallback() {
                @Override
                public void onSendSuccess(ShopItemListResponse.ShopItem itemInfo, long coin) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing() || !isAdded()) {
                        return;
                    }

                    liveGiftLog.enqueue(itemInfo);
                    // The coin count from the box after sending is treated as the new balance,
                    // which restarts the countdown; for example 45 coins at a price of 30 restart
                    // it at 1 minute.
                    checkBalance(coin);
                }

                @Override
                public void onSendFailed(ShopItemListResponse.ShopItem item) {
                    Toast.makeText(getActivity(), R.string.send_gift_failed_no_coin, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onBalanceClick() {
                    showWalletDialog();
                }
            });
        }

        // Set on every call, so only the most recent listener receives show and dismiss events.
        giftBox.setListener(new GiftBoxDialog.GiftBoxListener() {
            @Override
            public void onShow() {
                giftBoxOpen = true;
                giftBoxOpened = true;
            }

            @Override
            public void onDismiss() {
                if (!isAdded()) {
                    return;
                }

                giftBoxOpen = false;
            }
        });
        FragmentManager fm = getFragmentManager();
        // Guards against showing the box twice while it is already added, or when no
        // FragmentManager is available.
        if (giftBox != null && !giftBox.isAdded() && fm != null) {
            giftBox.show(fm, "GiftBox");
        }
    }

    /**
     * Activity-side contract: ending the call, running out of paid time, and showing the recharge
     * and wallet dialogs with this fragment's pay callback.
     */
    public interface VideoChatHost {
        void closeCall();

        /**
         * Called when a countdown finishes or when the balance buys less than one minute.
         */
        void onTimeUp();

        void showRechargeDialog(PayDialogFragment.PayCallback callback);

        void showWalletDialog(PayDialogFragment.PayCallback callback);
    }
}
