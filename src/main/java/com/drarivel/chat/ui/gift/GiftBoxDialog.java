/*
 * Presents a bottom-sheet dialog where the user picks a gift from pages of eight and sends it to
 * the user given at creation. The pages are child fragments that report a pick back through
 * enableSending and setSelectedGift, which stores it in GiftBoxData. The send button sends once
 * and hands over to the combo view, and each combo tap sends again. sendCount numbers the gifts of
 * a combo until the combo ends or is interrupted. Results reach the host through GiftSendCallback,
 * while GiftBoxListener is told when the dialog shows and is dismissed.
 */
package com.drarivel.chat.ui.gift;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.api.GiftApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.BalanceInfo;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.ShopItemListResponse;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.utils.Logger;
import com.drarivel.video.R;

import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class GiftBoxDialog extends DialogFragment implements DialogInterface.OnShowListener, View.OnClickListener, ComboGiftView.ComboListener {
    private View rootView;
    private GiftBoxListener listener;
    private TextView balanceView;
    private TextView sendButton;
    private ViewPager viewPager;
    private IndicatorLayout indicator;
    private GiftBoxPagerAdapter pagerAdapter;
    /**
     * A boxed value, filled in turn from the arguments, the saved state and then the user session
     * in onCreateView.
     */
    private Long balance;
    private ShopItemListResponse.ShopItem selectedGift;
    private GiftSendCallback callback;
    private long userId;
    private boolean canShowTimeTag;

    private ComboGiftView comboView;
    /**
     * The running number of gifts in the current combo: 1 after the send button, raised before
     * each combo success report, and reset to 0 when the combo ends.
     */
    private int sendCount;


    /**
     * userId is the gift receiver, and the flag is passed down to every page's adapter.
     */
    public static GiftBoxDialog newInstance(long userId,boolean isCanShowTimeTag,long balance){
        GiftBoxDialog giftBox = new GiftBoxDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("key_balance",balance);
        bundle.putLong("USERID_EXTRA",userId);
        bundle.putBoolean("IS_CAN_SHOW_TIME_TAG_EXTRA", isCanShowTimeTag);
        giftBox.setArguments(bundle);
        return giftBox;
    }
    /**
     * Sends the gift held in GiftBoxData rather than this dialog's field. Nothing happens when no
     * gift is selected or the clone is null, and isCombo is carried as the item's purchasing flag.
     */
    private void sendGift(boolean isCombo){
        //获取已选择的礼物
        ShopItemListResponse.ShopItem selectedItem = GiftBoxData.getSelectedGift();

        //礼物不存在
        if(selectedItem == null){
            return;
        }
        ShopItemListResponse.ShopItem itemBean = selectedItem.clone();
        if (itemBean==null){
            Logger.logDebug("GiftBox","GoodsItemBean close exception");
            return;
        }
        itemBean.purchasing=isCombo;
        requestSendGift(itemBean);
    }

    /**
     * 送礼物请求
     * @param itemBean 礼物信息
     */
    private void requestSendGift(final ShopItemListResponse.ShopItem itemBean){
        // Kept so the failure branch can report the item; a later request replaces it.
        this.selectedGift = itemBean;
        Logger.logDebug("GiftBox","request send gift sendcount :");
        // Posts the gift code, the receiver id as text and a fixed "VIDEO" type. The work runs on
        // the io scheduler, and results arrive on the main thread.
        RetrofitClient.createService(GiftApi.class).sendGift(itemBean.code,String.valueOf(userId),"VIDEO")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse<BalanceInfo>>(){
                    @Override
                    public void onNext(GenericResponse<BalanceInfo> response) {
                        super.onNext(response);
                        if(response.isSuccess() && response.result != null) {
                            BalanceInfo balanceBean = response.result;
                            // Without a callback nothing else happens here, including the balance
                            // updates.
                            if (callback != null) {
                                // Combo sends take their quantity from sendCount. Once the send
                                // button has set it to 1, the first combo success reports 2 and
                                // the next reports 3.
                                if(itemBean.purchasing){
                                    itemBean.quantity= ++sendCount;
                                }else{
                                    itemBean.quantity=1;
                                }
                                Logger.logDebug("GiftBox","response send gift success sendcount :"+itemBean.quantity);
                                // The new balance goes to the session, to the host and to the
                                // balance manager.
                                UserSession.setBalance(balanceBean.balance);
                                callback.onSendSuccess(itemBean, balanceBean.balance);
                                UserBalanceManager.getInstance().updateCoins(balanceBean.balance);
                            }
                        }else{
                            //礼物送失败
                            if(callback!=null){
                                callback.onSendFailed(selectedGift);
                            }
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A detached dialog has no views to reset, so the error is dropped there.
                        if (!isAdded()){
                            return;
                        }
                        Toast.makeText(MeetCherryApp.getAppContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                        // Ends the combo and brings the send button back so the user can try
                        // again.
                        comboView.interruptCombo();
                        sendButton.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Called from onActivityCreated, after onCreateView has found the views. The pager uses the
     * child fragment manager, so each page's getParentFragment is this dialog.
     */
    private void setupPager() {
        indicator.setCount(GiftBoxData.pageCount(8));
        indicator.selectIndex(0);

        pagerAdapter = new GiftBoxPagerAdapter(getChildFragmentManager(),canShowTimeTag);
        viewPager.setAdapter(pagerAdapter);

        indicator.attachToPager(viewPager);

        comboView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        balanceView.setOnClickListener(this);

        comboView.setCallback(this);
    }

    private void configureDialog() {
        Dialog dialog = getDialog();
        dialog.setOnShowListener(this);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // A window feature has to be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        if(window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            // The sheet spans the full width and sits on the bottom edge.
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.alpha = 1f;
            window.setAttributes(layoutParams);
        }
    }
    /**
     * Starts the combo view and hides the send button while a combo can run.
     */
    private void disableSending() {
        comboView.start();
        sendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Combo view callback that resets the count and shows the send button again.
     */
    @Override
    public void onComboFinished() {
        sendCount=0;
        sendButton.setVisibility(View.VISIBLE);
    }

    public void setBalance(long balance) {
        if(balanceView != null) {
            balanceView.setText(String.valueOf(balance));
        }
    }
    /**
     * The pick is shared with every page through GiftBoxData, where sendGift reads it.
     */
    public void setSelectedGift(ShopItemListResponse.ShopItem selectedGift) {
        GiftBoxData.setSelectedGift(selectedGift);
    }


    public void setListener(GiftBoxListener listener) {
        this.listener = listener;
    }

    public void setCallback(GiftSendCallback callback) {
        this.callback = callback;
    }

    /**
     * Selection flags live on the shared item objects, so every cached page is redrawn after a
     * pick on any page.
     */
    public void refreshPages() {
        if(isAdded()) {
            for(Map.Entry<String,GiftBoxPageFragment> entry : pagerAdapter.getPages().entrySet()) {
                entry.getValue().refreshList();
            }
        }
    }

    /**
     * Called when a gift is picked. Besides enabling the button, it interrupts any running combo,
     * so a new pick starts counting from zero.
     */
    public void enableSending() {
        if(isAdded()) {
            sendButton.setEnabled(true);
            sendButton.setVisibility(View.VISIBLE);
            comboView.interruptCombo();
            sendCount=0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupPager();
    }
    @Override
    public void onClick(View view) {
        // Combo taps trigger the combo view and then send. The send button sets the count to 1 and
        // starts the combo before the first send.
        int viewId = view.getId();
        switch (viewId) {
            case R.id.dialog_gift_box_combo_view:
                comboView.triggerCombo();
                sendGift(true);
                break;
            case R.id.fragment_gift_box_balance:
                if(callback != null) {
                    callback.onBalanceClick();
                }
                break;
            case R.id.fragment_gift_box_send:
                sendCount=1;
                disableSending();
                sendGift(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state read in onCreateView may override these values.
        Bundle arguments = getArguments();
        if(arguments != null){
            balance = arguments.getLong("key_balance",0);
            userId = arguments.getLong("USERID_EXTRA");
            canShowTimeTag = arguments.getBoolean("IS_CAN_SHOW_TIME_TAG_EXTRA");
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GiftBoxWindowStyle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the values stored under the keys that onSaveInstanceState writes.
        if(savedInstanceState != null) {
            balance = savedInstanceState.getLong("key_balance");
            userId = savedInstanceState.getLong("key_host_id");
            canShowTimeTag = savedInstanceState.getBoolean("key_can_show_time_tag");
        }

        rootView = inflater.inflate(R.layout.dialog_gift_box, container, false );
        viewPager = rootView.findViewById(R.id.fragment_gift_box_view_pager);
        indicator = rootView.findViewById(R.id.fragment_gift_box_indicator);
        balanceView = rootView.findViewById(R.id.fragment_gift_box_balance);
        sendButton = rootView.findViewById(R.id.fragment_gift_box_send);
        comboView = rootView.findViewById(R.id.dialog_gift_box_combo_view);
        // Enabled only when some item already carries a selected flag from an earlier opening.
        sendButton.setEnabled(GiftBoxData.hasSelection());
        configureDialog();
        // Replaces the balance from the arguments or saved state with the session's balance.
        balance = UserSession.getBalance();
        setBalance(balance);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops any running combo when the dialog closes.
        comboView.interruptCombo();
        if(listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("key_balance", balance);
        outState.putLong("key_host_id",userId);
        outState.putBoolean("key_can_show_time_tag",canShowTimeTag);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if(listener != null) {
            listener.onShow();
        }
    }

    /**
     * Implemented by the host to receive send results, carrying the item whose quantity was set on
     * success, and taps on the balance.
     */
    public interface GiftSendCallback {
        void onSendSuccess(ShopItemListResponse.ShopItem goodItem, long balance);
        void onSendFailed(ShopItemListResponse.ShopItem goodItem);
        void onBalanceClick();
    }

    /**
     * Told when the dialog is shown and when it is dismissed.
     */
    public interface GiftBoxListener {
        void onShow();
        void onDismiss();
    }
}
