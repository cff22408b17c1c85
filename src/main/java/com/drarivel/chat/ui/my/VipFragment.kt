/*
 * Runs the VIP purchase screen: fixed privilege rows, three price cards filled from a server
 * product list, and a buy button that opens the payment dialog for the highlighted card. Products
 * load from the server, their ids go to the billing library, and the store prices are copied back
 * onto the same objects before the cards are bound again. Each card carries its product as a view
 * tag, and the buy button reads the tag of selectedCard. The current subscription loads separately
 * and decides whether a Google Pay subscription also shows SubVipDialog. Back navigation goes
 * straight through for active VIPs and otherwise opens an exit dialog.
 */
package com.drarivel.chat.ui.my

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.drarivel.chat.MeetCherryApp
import com.drarivel.chat.ViewIds
import com.drarivel.chat.analytics.EventTracker
import com.drarivel.chat.config.DisplayConfig
import com.drarivel.chat.network.BillingManager
import com.drarivel.chat.network.ResultCallback
import com.drarivel.chat.network.RetrofitClient
import com.drarivel.chat.network.api.PayApi
import com.drarivel.chat.network.info.UserApi
import com.drarivel.chat.network.info.UserSession
import com.drarivel.chat.network.model.GenericResponse
import com.drarivel.chat.network.model.ProductInfo
import com.drarivel.chat.network.model.PurchaseInfo
import com.drarivel.chat.network.model.VipCoinInfo
import com.drarivel.chat.prefs.PrefStore
import com.drarivel.chat.report.ClickReporter
import com.drarivel.chat.ui.BaseCherryActivity
import com.drarivel.chat.ui.BaseContainerFragment
import com.drarivel.chat.ui.SubVipDialog
import com.drarivel.chat.ui.UserBalanceManager
import com.drarivel.chat.ui.login.LoginCherryActivity
import com.drarivel.chat.ui.widget.CherryDialog
import com.drarivel.chat.ui.widget.DialogViewHolder
import com.drarivel.chat.utils.Logger
import com.drarivel.chat.utils.TimeUtils
import com.drarivel.video.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VipFragment : BaseContainerFragment(), View.OnClickListener {
    /**
     * The pending product-list request is kept here so cancelRequests can stop it.
     */
    private var productCall: Call<GenericResponse<List<ProductInfo?>?>?>? = null
    private var userRemainCall: Call<GenericResponse<VipCoinInfo?>?>? = null
    /**
     * loadProducts sets this to "VIP_SUB" before its request is sent; it picks the billing SKU
     * type, and purchase copies it onto the product.
     */
    private var subscriptionType: String? = null

    /**
     * The buy button reads the tag of this card view. setCardSelected updates it, and it starts as
     * card 2 because of the call in onActivityCreated.
     */
    private var selectedCard: View? = null
    /**
     * This stays null until loadVipInfo gets a successful response with a body; whether it is set
     * becomes the silent flag passed to purchase.
     */
    private var vipInfo: PurchaseInfo? = null
    /**
     * Products are kept in server order; productIds is rebuilt from them in the same order each
     * time the list loads.
     */
    private val vipProducts: MutableList<ProductInfo?> = ArrayList()
    private val productIds: MutableList<String?> = ArrayList()

    /**
     * onCreate fills these tracking values from the arguments. fromPage keeps "other" unless a
     * non-empty from_page is passed, the rest default to empty, and buildTrackParams leaves out
     * any that are empty.
     */
    private var fromPage = "other"
    private var babyId = ""
    private var prePage = ""
    private var vctType = ""

    /**
     * The container's loading-end hook takes the same VIP check as the back icon.
     */
    override fun endContainerLoading() {
        this.onBackClicked()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(ViewIds.back_icon).setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.send_btn).setOnClickListener(this)
        // Each call appends six rows, so this runs once, after the view exists.
        initPrivileges()

        DisplayConfig.getInstance()

        // Each card passes its fixed position, 1 to 3; selectCardIndex highlights that card and
        // makes it the purchase target.
        requireView()
            .findViewById<View>(ViewIds.card_ll_1)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectCardIndex(1)
                }
            })
        requireView()
            .findViewById<View>(ViewIds.card_ll_2)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectCardIndex(2)
                }
            })
        requireView()
            .findViewById<View>(ViewIds.card_ll_3)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectCardIndex(3)
                }
            })
        // Card 2 is highlighted before products arrive, so selectedCard is already set; until
        // bindCard tags it, the buy button returns without acting.
        selectCardIndex(2)

        // Both requests are sent here. Products bind the cards and then start the billing price
        // query, while the subscription request only fills vipInfo.
        loadProducts()
        loadVipInfo()
        if ("cr_likeme" == fromPage) {
        }
        if ("ConversationActivity" == fromPage) {
        }
        // The view's lifecycle owner is used, so updates stop when the view is destroyed;
        // refreshBalance below asks for a fresh value.
        UserBalanceManager.getInstance().getBalance().observe(
            this.getViewLifecycleOwner(),
            object : Observer<VipCoinInfo> {
                override fun onChanged(vipCoinInfo: VipCoinInfo) {
                    if (isUnavailable()) {
                        return
                    }
                    // A vip value of -1 hides the tip. Any other value shows the expiry only while
                    // UserSession reports an active VIP; otherwise the tip is left as it was.
                    if (vipCoinInfo.getVip() == -1L) {
                        requireView().findViewById<TextView>(ViewIds.top_tip)
                            .setVisibility(View.INVISIBLE)
                        return
                    }
                    if (UserSession.isVipActive()) {
                        requireView().findViewById<TextView>(ViewIds.top_tip)
                            .setVisibility(View.VISIBLE)
                        // The vip value is formatted with the yyyy.MM.dd pattern and inserted into
                        // the remaining-days string.
                        val date = TimeUtils.formatDate(vipCoinInfo.getVip(), "yyyy.MM.dd")
                        Logger.logInfo("Vip", "new vip date is " + date)
                        requireView()
                            .findViewById<TextView>(ViewIds.top_tip)
                            .setText(
                                resources.getString(
                                    R.string.meet_vip_remaining_day_count_desc,
                                    date
                                )
                            )
                    }
                }
            })
        UserBalanceManager.getInstance().refreshBalance()
    }

    override fun onClick(v: View) {
        // Views are compared by identity with the ones found by id, so only the back icon and the
        // send button match.
        if (v === requireView().findViewById<View?>(ViewIds.back_icon)) {
            this.onBackClicked()
        } else if (v === requireView().findViewById<View?>(ViewIds.send_btn)) {
            // A missing tag means no product has been bound to the selected card yet, so the click
            // is ignored.
            if (selectedCard?.getTag() == null) {
                return
            }
            val product = selectedCard!!.getTag() as ProductInfo
            if (product == null) {
                return
            }
            // silent is true once loadVipInfo has stored a subscription; it only affects whether
            // SubVipDialog appears after a successful Google Pay subscription.
            this.purchase(product, vipInfo != null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BillingManager.getInstance().restorePurchases()
        // The fragment is registered here and unregistered in onDestroy, so onEvent is delivered
        // for the fragment's whole lifetime, not only while its view exists.
        EventBus.getDefault().register(this)
        val arguments = this.getArguments()
        if (arguments != null) {
            // Missing keys become empty strings, and an empty from_page keeps the default "other".
            val fp = arguments.getString("from_page") ?: ""
            babyId = arguments.getString("attach_babyid") ?: ""
            prePage = arguments.getString("p_f_p") ?: ""
            vctType = arguments.getString("c_t") ?: ""
            if (!TextUtils.isEmpty(fp)) {
                this.fromPage = fp
            }
        }
        // There is no product id yet, so the page-show params carry only the non-empty page and
        // origin values.
        EventTracker.reportPageShowWithParams("vip", this.buildTrackParams(null))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        BaseCherryActivity.setLightStatusBar(this.container, true)
        return LayoutInflater.from(this.getContext())
            .inflate(R.layout.meet_vip_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any product request still in flight, before the bus and billing registrations are
        // released.
        this.cancelRequests()
        EventBus.getDefault().unregister(this)
        BillingManager.getInstance().clearListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The expiry tip is set again on each resume from UserSession's stored expiry, so the date
        // shows even before the balance observer fires; for non-VIP users the tip is left as it
        // was.
        if (UserSession.isVipActive()) {
            val vipDueDate: Long = UserSession.getVipExpiry()

            val vipTextView = requireView().findViewById<TextView>(ViewIds.top_tip)
            vipTextView.setVisibility(View.VISIBLE)
            val date: String? = TimeUtils.formatDate(vipDueDate, "yyyy.MM.dd")

            val remaining = requireView().findViewById<TextView>(ViewIds.top_tip)
            remaining.setText(
                resources.getString(R.string.meet_vip_remaining_day_count_desc, date)
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventCode: Integer) {
        // Only event code 4 reloads the subscription info; any other Integer posted on the bus is
        // ignored. Delivery happens on the main thread.
        if (eventCode.toInt() == 4) {
            this.loadVipInfo()
        }
    }

    private fun cancelRequests() {
        // A call is cancelled and its field cleared only when isCanceled() returns false; otherwise
        // the reference is kept.
        if (this.productCall != null && !this.productCall!!.isCanceled()) {
            this.productCall!!.cancel()
            this.productCall = null
        }

        if (this.userRemainCall != null && !this.userRemainCall!!.isCanceled()) {
            this.userRemainCall!!.cancel()
            this.userRemainCall = null
        }
    }

    /**
     * Active VIPs leave through startDefaultAnim directly; everyone else first sees the exit
     * dialog, whose OK button calls the same method.
     */
    private fun onBackClicked() {
        if (UserSession.isVipActive()) {
            this.startDefaultAnim()
        } else {
            this.showExitDialog()
        }
    }

    private fun isNotEmpty(value: String?): Boolean {
        return !TextUtils.isEmpty(value)
    }

    /**
     * A fresh map is built on each call, holding only non-empty values. For example, with fromPage
     * "other" and nothing else set the result is {cr_k_from=other}, and a product id "p1" adds
     * cr_prod_id=p1.
     */
    private fun buildTrackParams(productId: String?): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        if (this.isNotEmpty(fromPage)) {
            params.put("cr_k_from", fromPage)
        }

        if (this.isNotEmpty(prePage)) {
            params.put("cr_pre_from", prePage)
        }

        if (this.isNotEmpty(vctType)) {
            params.put("cr_k_vct_type", vctType)
        }

        if (this.isNotEmpty(babyId)) {
            params.put("cr_baby_id", babyId)
        }

        if (productId != null && this.isNotEmpty(productId)) {
            params.put("cr_prod_id", productId)
        }

        return params
    }

    /**
     * Reports the vip event through ClickReporter with the product id included.
     */
    private fun trackPageView(productId: String?) {
        ClickReporter.reportEvent("vip", this.buildTrackParams(productId))
    }

    private fun purchase(product: ProductInfo?, silent: Boolean) {
        // Nothing happens if the host is gone or no product was given.
        if (this.isContainerGone() || product == null) {
            return
        }
        this.trackPageView(product.productId)
        // The product carries subscriptionType into the pay dialog; it is null if loadProducts has
        // not run.
        product.type = this.subscriptionType
        val payCallback: PayDialogFragment.PayCallbackAdapter =
            object : PayDialogFragment.PayCallbackAdapter() {
                // Each purchase attempt keeps its own channel: "cr_paytm" or "cr_gppay" once one
                // is picked, or empty if Pay is clicked first.
                private var payChannel = ""
                override fun onPaytmSelected() {
                    super.onPaytmSelected()
                    payChannel = "cr_paytm"
                }

                // Reports the button click with the chosen channel under cr_paytype.
                override fun onPayClicked() {
                    val params = buildTrackParams(product.productId)
                    params.put("cr_paytype", payChannel)
                    ClickReporter.reportButtonClick("vip", params)
                }

                override fun onGooglePaySelected() {
                    super.onGooglePaySelected()
                    payChannel = "cr_gppay"
                }

                // This is skipped if the host is null or finishing. Otherwise success is reported,
                // and afterwards LoginCherryActivity's launcher is started with the host.
                override fun onSuccess() {
                    this@VipFragment.container?.let { activity ->
                        if (!activity.isFinishing()) {
                            val params =
                                this@VipFragment.buildTrackParams(product.productId)
                            ClickReporter.reportPaySuccess("vip", params)
                            // SubVipDialog appears only when all three conditions hold: the
                            // product is a VIP subscription, vipInfo had loaded when purchase was
                            // called, and the chosen channel was Google Pay.
                            if (product.isVipSub() && silent && TextUtils.equals(
                                    "cr_gppay",
                                    payChannel
                                )
                            ) {
                                val dialog = SubVipDialog(
                                    activity,
                                    DialogDismissCallback // 使用单例
                                )
                                dialog.show()
                            }
                            LoginCherryActivity.LAUNCHER.start(this@VipFragment.container)
                        }
                    }
                }
            }
        // Subscriptions go through showWithSubscription, which also receives vipInfo; other
        // products use showWithBabyAndSilent with its last flag fixed to true.
        if (product.isVipSub()) {
            PayDialogFragment.showWithSubscription(
                this.container,
                product,
                vipInfo,
                this.fromPage,
                this.babyId,
                payCallback
            )
        } else {
            PayDialogFragment.showWithBabyAndSilent(
                this.container,
                product,
                this.fromPage,
                this.babyId,
                payCallback,
                true
            )
        }
    }

    /**
     * Six rows are added in this order, and the list order is the display order because each row
     * is appended to vip_pri_layout.
     */
    private fun initPrivileges() {
        val items: MutableList<VipPrivilege> = ArrayList()
        items.add(
            VipPrivilege(
                R.drawable.meet_unlock_message,
                this.getString(R.string.meet_vip_unlock_message),
                this.getString(R.string.meet_vip_unlock_message_des)
            )
        )
        items.add(
            VipPrivilege(
                R.drawable.meet_quality_user,
                this.getString(R.string.meet_vip_quality_user),
                this.getString(R.string.meet_vip_quality_user_des)
            )
        )
        items.add(
            VipPrivilege(
                R.drawable.meet_video_call,
                this.getString(R.string.meet_vip_make_video),
                this.getString(R.string.meet_vip_make_video_des)
            )
        )
        items.add(
            VipPrivilege(
                R.drawable.meet_who_like_me,
                this.getString(R.string.meet_vip_who_like_me),
                this.getString(R.string.meet_vip_who_like_me_des)
            )
        )
        items.add(
            VipPrivilege(
                R.drawable.meet_vip_logo,
                this.getString(R.string.meet_vip_unique_vip_logo),
                this.getString(R.string.meet_vip_unique_vip_logo_des)
            )
        )
        items.add(
            VipPrivilege(
                R.drawable.meet_more_popular,
                this.getString(R.string.meet_vip_more_popular),
                this.getString(R.string.meet_vip_more_popular_des)
            )
        )

        for (item in items) {
            // Each row is inflated with the row container as parent for its layout params but not
            // attached; it is added explicitly below.
            val privilegeLayout =
                LayoutInflater.from(this.container)
                    .inflate(
                        R.layout.layout_vip_pri_item,
                        requireView().findViewById<LinearLayout>(ViewIds.vip_pri_layout),
                        false
                    )
            privilegeLayout.findViewById<ImageView>(R.id.item_ic)
                .setImageResource(item.icon)
            privilegeLayout.findViewById<TextView>(R.id.item_title).setText(item.title)
            privilegeLayout
                .findViewById<TextView>(R.id.item_des).setText(item.desc)
            val layout = requireView().findViewById<LinearLayout>(ViewIds.vip_pri_layout)
            layout.addView(privilegeLayout)
        }
    }

    /**
     * View selection is set first, then setCardSelected mirrors it on each money text. With index
     * 2, card 2 becomes selectedCard and cards 1 and 3 are cleared; an index outside 1 to 3 clears
     * all three but leaves selectedCard unchanged.
     */
    private fun selectCardIndex(index: Int) {
        requireView().findViewById<View>(ViewIds.card_ll_1).setSelected(index == 1)
        requireView().findViewById<View>(ViewIds.card_ll_2).setSelected(index == 2)
        requireView().findViewById<View>(ViewIds.card_ll_3).setSelected(index == 3)

        this.setCardSelected(requireView().findViewById<View?>(ViewIds.card_ll_1), index == 1)
        this.setCardSelected(requireView().findViewById<View?>(ViewIds.card_ll_2), index == 2)
        this.setCardSelected(requireView().findViewById<View?>(ViewIds.card_ll_3), index == 3)
    }

    /**
     * Only a true flag replaces selectedCard; card!! fails if the card view is missing from the
     * layout.
     */
    private fun setCardSelected(card: View?, selected: Boolean) {
        if (selected) {
            this.selectedCard = card
        }
        card!!.findViewById<TextView>(R.id.money)
            .setSelected(selected)
    }

    /**
     * A product's sort value picks its card: 1, 2 and 3 map to the three cards, and any other
     * value is skipped. If two products share a sort value, both bind the same card and the later
     * one wins; a null entry fails on bean!!.
     */
    private fun bindProductCards() {
        for (bean in this.vipProducts) {
            var cardId: Int
            when (bean!!.sort) {
                1 -> cardId = ViewIds.card_ll_1
                2 -> cardId = ViewIds.card_ll_2
                3 -> cardId = ViewIds.card_ll_3
                else -> continue
            }

            this.bindCard(requireView().findViewById<View?>(cardId), bean)
        }
    }

    /**
     * showLoading is paired with dismissLoading in both callbacks, except when the host is already
     * gone.
     */
    private fun loadProducts() {
        this.showLoading()
        this.subscriptionType = "VIP_SUB"
        val api = RetrofitClient.createService(UserApi::class.java)
        // The currency comes from PrefStore, and the call is stored so cancelRequests can stop it.
        this.productCall =
            api.getCurrencyList(this.subscriptionType, PrefStore.getCurrency())
        this.enqueueRequest(
            this.productCall,
            object : ResultCallback<List<ProductInfo?>?>() {
                override fun onError(t: Throwable) {
                    if (isContainerGone()) {
                        return
                    }
                    dismissLoading()
                }

                override fun onSuccess(products: List<ProductInfo?>?) {
                    if (isContainerGone()) {
                        return
                    }
                    dismissLoading()
                    // A null list leaves the current products, ids and card bindings untouched.
                    if (products != null) {
                        vipProducts.clear()
                        vipProducts.addAll(products)
                        productIds.clear()
                        for (bean in vipProducts) {
                            productIds.add(bean!!.productId)
                        }
                        bindProductCards()
                        // subscriptionType is always "VIP_SUB" at this point, so the query uses
                        // the SUBS type.
                        val skuType: String =
                            if ("VIP_SUB" == subscriptionType) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
                        // The listener holds the fragment weakly; prices arrive later in
                        // onSkuDetailsLoaded.
                        BillingManager.getInstance().querySkuDetails(
                            skuType,
                            productIds,
                            BillingListener(this@VipFragment)
                        )
                    }
                }
            })
    }

    private fun loadVipInfo() {
        val api = RetrofitClient.createService(PayApi::class.java)
        // Its result only sets vipInfo; nothing on screen changes when it arrives.
        val call: Call<GenericResponse<PurchaseInfo?>?>? = api.getGoogleSubscription()
        call!!.enqueue(object : Callback<GenericResponse<PurchaseInfo?>?> {
            override fun onFailure(call: Call<GenericResponse<PurchaseInfo?>?>, t: Throwable) {
                Logger.logDebug(TAG, t.message)
            }

            override fun onResponse(
                call: Call<GenericResponse<PurchaseInfo?>?>,
                response: Response<GenericResponse<PurchaseInfo?>?>
            ) {
                val entity = response.body()
                // A non-2xx response or an empty body goes through onFailure, which only logs, so
                // vipInfo keeps its earlier value.
                if (response.isSuccessful() && entity != null) {
                    vipInfo = entity.result
                } else {
                    onFailure(call, Throwable("req server failed"))
                }
            }
        })
    }

    /**
     * This is skipped while the host is gone or either argument is null. Otherwise the card's tag
     * becomes the product, which the buy button later reads.
     */
    private fun bindCard(card: View?, product: ProductInfo?) {
        if (this.isContainerGone()) {
            return
        }
        if (card == null || product == null) {
            return
        }
        card.setTag(product)
        val title: TextView = card.findViewById(R.id.day_num)
        val moneyText: TextView = card.findViewById(R.id.money)
        val priceText: TextView = card.findViewById(R.id.price)
        val config = DisplayConfig.getInstance()
        // The original-price text appears only when DisplayConfig.showMoney is true; otherwise it
        // is removed from the layout.
        val showMoney = config.showMoney
        if (showMoney) {
            moneyText.setVisibility(View.VISIBLE)
            moneyText.setText(product.getOriginalPriceText())
        } else {
            moneyText.setVisibility(View.GONE)
        }

        priceText.setText(product!!.getShowPrice())
        // The card's selection is copied onto both price texts, so binding the card again keeps
        // the highlight.
        moneyText.setSelected(card.isSelected())
        priceText.setSelected(card.isSelected())

        val saveText = card.findViewById<TextView>(R.id.save_money)
        val savedLayout: View = card.findViewById<View>(R.id.saved_layout)
        val hotLayout: View = card.findViewById<View>(R.id.hot_layout)
        // The hot badge shows only when hot == 1.
        hotLayout.setVisibility(
            if (product.hot == 1) View.VISIBLE else View.GONE
        )
        title.setText(product.title)
        // A discount of 0 or less hides the save label but keeps its space; for example, a
        // discount of 20 fills the string with "20%".
        if (product.discount <= 0) {
            savedLayout.setVisibility(View.INVISIBLE)
        } else {
            savedLayout.setVisibility(View.VISIBLE)
            saveText.setText(
                MeetCherryApp.getInstance().getString(
                    R.string.meet_vip_card_save_desc,
                    product.discount.toString() + "%"
                )
            )
        }
    }

    /**
     * The weak reference lets the fragment be collected while a query is pending; results are
     * forwarded only if the fragment still exists and is added.
     */
    private class BillingListener(fragment: VipFragment?) : SkuDetailsResponseListener {
        private val fragmentRef = WeakReference(fragment)

        override fun onSkuDetailsResponse(
            billingResult: BillingResult,
            skuDetailsList: MutableList<SkuDetails>?
        ) {
            val fragment: VipFragment? = fragmentRef.get()
            if (fragment != null && fragment.isAdded()) {
                fragment.onSkuDetailsLoaded(skuDetailsList)
            }
        }
    }

    /**
     * Copies the store price, micros amount and currency onto each product whose productId equals
     * a SKU, stopping at the first match, then binds the cards again so the new prices show. A
     * null or empty list changes nothing.
     */
    fun onSkuDetailsLoaded(skuDetailsList: MutableList<SkuDetails>?) {
        if (this.isContainerGone()) {
            return
        }
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            return
        }

        for (product in this.vipProducts) {
            for (detail in skuDetailsList) {
                if (TextUtils.equals(product!!.productId, detail.sku)) {
                    product.displayOriginalPrice = detail.price
                    product.amountMicros = detail.priceAmountMicros
                    product.currency = detail.priceCurrencyCode
                    break
                }
            }
        }

        this.bindProductCards()
    }

    /**
     * The exit dialog is centred, 80% of the width, with 0.6 dim, and its bind and dismiss
     * listeners do nothing.
     */
    private fun showExitDialog() {
        val dialogBuilder: CherryDialog.Builder = CherryDialog.Builder(
            this.container
        )
        dialogBuilder.setLayoutRes(R.layout.meet_dialog_vip_exit)
        dialogBuilder.setWidthRatio(0.8f)
        dialogBuilder.setGravity(Gravity.CENTER)
        dialogBuilder.setDimAmount(0.6f)
        dialogBuilder.setCanceledOnTouchOutside(true)
        dialogBuilder.setOnDismissListener(NoOpDismissListener)
        dialogBuilder.setOnBindListener(EmptyBindCallback())
        dialogBuilder.setClickViewIds(R.id.btn_cancel, R.id.btn_ok)
        dialogBuilder.setOnButtonClickListener(object : CherryDialog.OnButtonClickListener {
            override fun onButtonClick(
                viewHolder: DialogViewHolder,
                view: View,
                dialog: CherryDialog
            ) {
                val params: MutableMap<String, String> = HashMap()
                // Both buttons report d_vip_exit with their own cr_btn value and dismiss the
                // dialog; only OK also runs startDefaultAnim.
                when (view.getId()) {
                    R.id.btn_cancel -> {
                        params.put("cr_btn", "cr_btn_cancel")
                        EventTracker.reportPageClick("d_vip_exit", params)
                    }

                    R.id.btn_ok -> {
                        params.put("cr_btn", "cr_btn_ok")
                        EventTracker.reportPageClick("d_vip_exit", params)
                        startDefaultAnim()
                    }
                }
                dialog.dismiss()
            }
        })
        val dialog: Dialog = dialogBuilder.build()
        dialog.setCancelable(false)
        dialog.show()
        EventTracker.reportPageShow("d_vip_exit")
    }

    companion object {
        /**
         * The simple class name serves as the log tag for subscription request failures.
         */
        val TAG: String = VipFragment::class.java.getSimpleName()
    }
}
