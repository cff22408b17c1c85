/*
 * Shows the user's coin balance and a two-column grid of coin products to buy, with an optional
 * repurchase card placed ahead of the products. onCreate reads the tracking arguments and
 * registers for events. onActivityCreated builds the grid, the adapter and the balance header,
 * then calls loadCoins. loadCoins fetches the product list and rebuilds the shared items list that
 * the adapter and every view holder read. It then asks the billing library for localized prices,
 * which come back through BillingResultListener into onSkuDetailsLoaded. The adapter must exist
 * before loadCoins runs, because rebuildItems and the load callbacks dereference it with !!.
 */
package com.drarivel.chat.ui.my

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.drarivel.chat.ViewIds
import com.drarivel.chat.analytics.EventTracker
import com.drarivel.chat.im.events.EventBusHelper
import com.drarivel.chat.report.ClickReporter
import com.drarivel.chat.onefree.OneFreeRepository
import com.drarivel.chat.network.BillingManager
import com.drarivel.chat.network.ResultCallback
import com.drarivel.chat.network.RetrofitClient
import com.drarivel.chat.network.info.UserApi
import com.drarivel.chat.network.model.ProductInfo
import com.drarivel.chat.network.model.VipCoinInfo
import com.drarivel.chat.prefs.PrefStore
import com.drarivel.chat.ui.BaseContainerFragment
import com.drarivel.chat.ui.UserBalanceManager
import com.drarivel.chat.ui.login.LoginCherryActivity
import com.drarivel.chat.utils.DisplayUtils
import com.drarivel.video.R
import com.facebook.drawee.view.SimpleDraweeView
import common.util.statusbar.StatusBarTinter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

class WalletFragment : BaseContainerFragment(), View.OnClickListener {
    /**
     * Products from the last successful load, in server order; since they are added straight into
     * items, ProductInfo is itself a ListItem of type TYPE_COIN.
     */
    private val coinBeans = mutableListOf<ProductInfo>()
    /**
     * Ids sent to the billing price query: every loaded product plus, when present, the repurchase
     * product.
     */
    private val productIds = mutableListOf<String>()
    /**
     * Latest balance, read by BalanceViewHolder; set from LiveData and seeded once in
     * onActivityCreated.
     */
    private var walletInfo: VipCoinInfo? = null
    /**
     * Backing list of the adapter, replaced as a whole by rebuildItems in the order header,
     * repurchase card, products.
     */
    private var items = mutableListOf<ListItem>()
    private var adapter: WalletAdapter? = null
    /**
     * Non-null only while OneFreeRepository.shouldShowOneFree() held at the last rebuild; it also
     * suppresses the hot badge on coin cards.
     */
    private var repurchaseCoin: ProductInfo? = null
    private var fromPage = "" // 从哪个页面来 用于打点
    private var babyId = ""
    private var preFrom = ""
    private var vctType = ""
    /**
     * Builds tracking parameters, adding only non-empty fields; for example fromPage "home", all
     * else empty and productId "p1" give {cr_k_from=home, cr_prod_id=p1}, and a null productId
     * adds nothing for it.
     */
    private fun buildParams(productId: String?): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            if (isNotEmpty(fromPage)) {
                put("cr_k_from", fromPage)
            }
            if (isNotEmpty(preFrom)) {
                put("cr_pre_from", preFrom)
            }
            if (isNotEmpty(babyId)) {
                put("cr_baby_id", babyId)
            }
            if (isNotEmpty(vctType)) {
                put("cr_k_vct_type", vctType)
            }
            // The explicit null test gives the smart cast that put needs, since isNotEmpty gives
            // no contract to the compiler.
            if (productId != null && isNotEmpty(productId)) {
                put("cr_prod_id", productId)
            }
        }
    }

    private fun isNotEmpty(s: String?): Boolean = !TextUtils.isEmpty(s)

    /**
     * Reports the "wallet" event with the product id; it is called when a coin card is tapped,
     * before the pay dialog opens.
     */
    private fun trackPageView(productId: String) {
        ClickReporter.reportEvent("wallet", buildParams(productId))
    }

    /**
     * Capacity 2 leaves room for the header and repurchase entries on top of the products.
     */
    private fun rebuildItems() {
        val items = ArrayList<ListItem>(2 + coinBeans.size)
        // Cleared first so that a repurchase product from an earlier load does not stay once the
        // offer stops applying.
        repurchaseCoin = null
        if (OneFreeRepository.shouldShowOneFree()) {
            repurchaseCoin = OneFreeRepository.getInstance().cachedProduct
        }
        // The header entry is added only when the adapter holds a header view, which keeps
        // onCreateViewHolder's headerView!! from failing.
        adapter!!.headerView?.let {
            items.add(HeaderItem(it))
        }
        repurchaseCoin?.run {
            items.add(RepurchaseItem(this))
        }
        items.addAll(coinBeans)
        this.items = items
        adapter!!.notifyDataSetChanged()
    }


    override fun onClick(v: View) {
        // Only the back icon ends the container; the icon is looked up again on each click and
        // compared by identity.
        if (v == view?.findViewById<ImageView>(ViewIds.back_icon)) {
            endContainerLoading()
        }
    }

    /**
     * Also triggers a balance refresh, whose result arrives through the balance LiveData observer
     * and not through this callback.
     */
    private fun loadCoins() {
        UserBalanceManager.getInstance().refreshBalance()
        val call = RetrofitClient.createService(UserApi::class.java)
            .getCurrencyList("COIN", PrefStore.getCurrency())
        enqueueRequest(call, object : ResultCallback<List<ProductInfo>?>() {
            override fun onError(e: Throwable?) {
                // Skips all view work when the fragment can no longer touch its views.
                if (isUnavailable) return
                val refreshLayout =
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout)
                refreshLayout.isRefreshing = false
                val emptyView = requireView().findViewById<TextView>(ViewIds.tv_empty)
                // itemCount counts items, which stays empty until the first successful load
                // because addHeader does not add to items, so the empty text shows only when
                // nothing has loaded.
                emptyView.visibility = if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE
            }

            override fun onSuccess(response: List<ProductInfo>?) {
                if (isUnavailable) return
                // A null response keeps the previous products and ids, but the price query below
                // still runs with them.
                if (response != null) {
                    coinBeans.clear()
                    coinBeans.addAll(response)
                    productIds.clear()
                    for (bean in coinBeans) {
                        productIds.add(bean.productId)
                    }
                    // The repurchase id is appended only after rebuildItems, because that call is
                    // what decides repurchaseCoin.
                    rebuildItems()
                    repurchaseCoin?.run {
                        productIds.add(productId)
                    }
                }
                val refreshLayout =
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout)
                refreshLayout.isRefreshing = false
                val emptyView = requireView().findViewById<TextView>(ViewIds.tv_empty)
                emptyView.visibility = if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE

                // Runs after the list is shown, so cards first show getOriginalPriceText from
                // server data and get store prices when the query answers.
                BillingManager.getInstance().querySkuDetails(
                    BillingClient.SkuType.INAPP,
                    productIds,
                    BillingResultListener(this@WalletFragment)
                )
            }
        })
    }

    override fun endContainerLoading() {
        super.endContainerLoading()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onCreate has already run, so the tracking fields read from the arguments are filled by
        // this point.
        EventTracker.reportPageShowWithParams("wallet", buildParams(null))
        StatusBarTinter.setStatusBarColor(this.container, Color.LTGRAY)
        return inflater.inflate(R.layout.meet_my_wallet_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ImageView>(ViewIds.back_icon).setOnClickListener(this)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setColorSchemeResources(R.color.colorAccent)
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recycler_view)
        // Two spans; the span lookup installed by addHeader gives the header both.
        val manager = GridLayoutManager(activity, 2)
        recyclerView.setLayoutManager(manager)
        // Spacing goes by adapter position parity: even positions such as 0 or 4 get 10dp on the
        // right and 15dp below, odd positions get only 15dp below.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                if (parent.getChildAdapterPosition(view) % 2 == 0) {
                    outRect.set(
                        0,
                        0,
                        DisplayUtils.dpToPx(container, 10f),
                        DisplayUtils.dpToPx(container, 15f)
                    )
                } else {
                    outRect.set(0, 0, 0, DisplayUtils.dpToPx(container, 15f))
                }
            }
        })
        adapter = WalletAdapter()
        // The layout manager is set before addHeader, whose setupSpanSize reads it from this
        // RecyclerView.
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).adapter = adapter
        // Inflated with no parent, so it has no layout params until addHeader sets them.
        val headerView = LayoutInflater.from(container)
            .inflate(R.layout.meet_wallet_top_view, null)
        adapter!!.addHeader(headerView)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    loadCoins()
                }
            })
        // Setting the spinner in code does not call the refresh listener, so loadCoins is called
        // directly for the first load.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).isRefreshing = true
        loadCoins()
        walletInfo = UserBalanceManager.getInstance().balance.value
        UserBalanceManager.getInstance().balance
            .observe(viewLifecycleOwner, object : Observer<VipCoinInfo> {
                // A full refresh makes the header rebind, and BalanceViewHolder reads the new
                // walletInfo.
                override fun onChanged(walletInfo: VipCoinInfo?) {
                    if (isUnavailable) {
                        return
                    }
                    this@WalletFragment.walletInfo = walletInfo
                    adapter?.notifyDataSetChanged()
                }
            })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BillingManager.getInstance().restorePurchases()
        // A missing argument leaves its field as the empty string, which buildParams then leaves
        // out.
        arguments?.run {
            fromPage = getString("cr_k_from") ?: ""
            babyId = getString("atch_byid") ?: ""
            preFrom = getString("p_f_p") ?: ""
            vctType = getString("c_t") ?: ""
        }
        // Registration here is paired with unregistration in onDestroy, so events arrive even
        // while the view is gone; onEvent tolerates a null adapter.
        EventBusHelper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        // Detaches the fragment from the shared BillingManager when the fragment is destroyed.
        BillingManager.getInstance().clearListener()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * For each product the inner loop scans the details and stops at the first one whose sku
     * matches either that product or the repurchase product; with products [A, B] and details [A,
     * B], A takes the first entry, while B skips A and takes the second.
     */
    fun onSkuDetailsLoaded(skuDetailsList: List<SkuDetails>?) {
        // A null or empty result leaves prices unchanged and skips the refresh.
        if (skuDetailsList == null || skuDetailsList.isEmpty()) return
        for (coin in coinBeans) {
            for (detail in skuDetailsList) {
                if (TextUtils.equals(coin.productId, detail.sku)) {
                    coin.displayOriginalPrice = detail.price
                    coin.amountMicros = detail.priceAmountMicros
                    coin.currency = detail.priceCurrencyCode
                } else if (repurchaseCoin != null && TextUtils.equals(repurchaseCoin!!.productId, detail.sku)) {
                    // Only the repurchase product also gets formatPrice with the currency code and
                    // micros.
                    repurchaseCoin!!.formatPrice(detail.priceCurrencyCode, detail.priceAmountMicros)
                    repurchaseCoin!!.displayOriginalPrice = detail.price
                    repurchaseCoin!!.amountMicros = detail.priceAmountMicros
                    repurchaseCoin!!.currency = detail.priceCurrencyCode
                } else {
                    continue
                }
                break
            }
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Each entry in items gives its type, which is used both to pick the view holder and to check
     * the cast in bind; the three codes must stay distinct.
     */
    interface ListItem {
        val itemType: Int

        companion object {
            const val TYPE_COIN: Int = 0x3e9
            const val TYPE_HEADER: Int = 0x3e8
            const val TYPE_REPURCHASE: Int = 0x3ea
        }
    }

    /**
     * Marks the header position only; BalanceViewHolder binds the adapter's headerView, not this
     * object.
     */
    private class HeaderItem(headerView: View?) :
        ListItem {
        override val itemType: Int
            get() = ListItem.TYPE_HEADER
    }

    /**
     * Wraps the repurchase product so it gets its own view type, separate from plain coin cards.
     */
    private class RepurchaseItem(val coinBean: ProductInfo) :
        ListItem {
        override val itemType: Int
            get() = ListItem.TYPE_REPURCHASE
    }

    /**
     * Inner, so it reads the fragment's items, repurchaseCoin and tracking parameters directly.
     */
    inner class CoinViewHolder(itemView: View) : CardViewHolder(itemView),
        View.OnClickListener {
        private var goodIcon: SimpleDraweeView = itemView.findViewById(R.id.sdv_good_icon)
        private var coinNumber: TextView = itemView.findViewById(R.id.coin_number)
        private var sendPay: TextView = itemView.findViewById(R.id.send_pay)
        private var hotIcon: ImageView = itemView.findViewById(R.id.hot_icon)
        private val discountText: TextView = itemView.findViewById(R.id.discount_tv)
        private val cardLayout: View = itemView.findViewById(R.id.card_ll)

        init {
            // This listener does nothing and is replaced by CoinClickListener on every coin bind.
            sendPay.setOnClickListener(this)
        }

        override fun bind(index: Int) {
            if (items[index].itemType == ListItem.TYPE_COIN) {
                val info: ProductInfo = items[index] as ProductInfo
                goodIcon.setImageURI(info.icon)
                coinNumber.text = info.coin.toString()
                // Badge rules: discount 20 shows "20%\noff" with the discount icon; no discount
                // with hot == 1 shows the best icon unless a repurchase card is present; anything
                // else shows no badge.
                if (info.discount > 0) {
                    hotIcon.visibility = View.VISIBLE
                    discountText.visibility = View.VISIBLE
                    discountText.text = "${info.discount}%\noff"
                    hotIcon.setImageResource(R.drawable.meet_vip_discount_icon)
                } else if (info.hot != 1 || repurchaseCoin != null) {
                    discountText.visibility = View.GONE
                    hotIcon.visibility = View.GONE
                } else {
                    discountText.visibility = View.GONE
                    hotIcon.visibility = View.VISIBLE
                    hotIcon.setImageResource(R.drawable.meet_vip_new_best_icon)
                }
                sendPay.text = info.getOriginalPriceText()

                // A new listener is made on each bind so a recycled card always charges the
                // product it now shows.
                val coinClickListener = CoinClickListener(info)
                sendPay.setOnClickListener(coinClickListener)
                cardLayout.setOnClickListener(coinClickListener)
            }
        }

        override fun onClick(v: View) {
        }

        inner class CoinClickListener(private val product: ProductInfo) :
            View.OnClickListener {
            override fun onClick(v: View?) {
                trackPageView(product.productId)
                PayDialogFragment.showWithBabyDefault(container, product, null, null,
                    PaymentOptionListener()
                )
            }

            /**
             * One instance per click, so the payment type chosen in one dialog never carries into
             * another; if no method was picked before paying, an empty type is reported.
             */
            private inner class PaymentOptionListener : PayDialogFragment.PayCallback {
                private var paymentType: String = ""
                override fun onPayClicked() {
                    val param = buildParams(product.productId)
                    param["cr_paytype"] = paymentType
                    ClickReporter.reportButtonClick("wallet", param)
                }

                override fun onGooglePaySelected() {
                    paymentType = "cr_gppay"
                }

                override fun onPaytmSelected() {
                    paymentType = "cr_paytm"
                }

                override fun onFailed(code: Int) {}
                /**
                 * Reports the payment with the same tracking parameters, then starts
                 * LoginCherryActivity through LAUNCHER.
                 */
                override fun onSuccess() {
                    ClickReporter.reportPaySuccess(
                        "wallet",
                        buildParams(product.productId)
                    )
                    LoginCherryActivity.LAUNCHER.start(container)
                }

            }
        }
    }

    /**
     * Binds the balance header; when walletInfo is still null the text keeps what the layout or an
     * earlier bind gave it.
     */
    inner class BalanceViewHolder(itemView: View) : CardViewHolder(itemView) {
        private val priceText: TextView? = itemView.findViewById(R.id.money)
        override fun bind(index: Int) {
            if (priceText == null) {
                return
            }
            if (walletInfo != null) {
                priceText.text = walletInfo!!.coin.toString()
            }
        }
    }

    inner class RepurchaseViewHolder(itemView: View) : CardViewHolder(itemView) {
        private val goodIcon: SimpleDraweeView = itemView.findViewById(R.id.sdv_good_icon)
        private val coinNumber: TextView = itemView.findViewById(R.id.coin_number)
        private val sendPay: TextView = itemView.findViewById(R.id.send_pay)
        private val discountText: TextView = itemView.findViewById(R.id.discount_tv)
        private val cardLayout: View = itemView.findViewById(R.id.card_ll)
        private var clickListener: View.OnClickListener? = null

        init {
            // Looked up but not used by this card
            val saveMoney: TextView = itemView.findViewById(R.id.save_money)
            val hotIcon: ImageView = itemView.findViewById(R.id.hot_icon)
        }

        override fun bind(index: Int) {
            // Set before the type check, so it applies to any item bound here.
            discountText.text = "GET 1\nFREE"
            val listItem = items[index]
            if (listItem.itemType == ListItem.TYPE_REPURCHASE) {
                val product = (listItem as RepurchaseItem).coinBean
                // Shows half the coin total doubled, e.g. coin 100 gives "50 x2".
                coinNumber.text = "${product.coin / 2} x2"
                sendPay.text = product.getOriginalPriceText()
                goodIcon.setImageURI(product.icon)

                // The listener is made only on this holder's first bind, so it keeps the product
                // and index from that bind for as long as the holder lives.
                if (clickListener == null) {
                    clickListener = object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            PayDialogFragment.showWithBabyDefault(container, product, null, null,
                                object : PayDialogFragment.PayCallback {
                                    override fun onGooglePaySelected() {
                                    }

                                    override fun onPaytmSelected() {
                                    }

                                    override fun onFailed(code: Int) {
                                    }

                                    // Clears the cached offer, removes the card at the captured
                                    // index and animates its removal, then starts
                                    // LoginCherryActivity.
                                    override fun onSuccess() {
                                        OneFreeRepository.getInstance().clearCache()
                                        items.removeAt(index)
                                        adapter!!.notifyItemRemoved(index)
                                        LoginCherryActivity.LAUNCHER.start(container)
                                    }

                                })
                        }
                    }
                }
                sendPay.setOnClickListener(clickListener)
                cardLayout.setOnClickListener(clickListener)
            }
        }
    }

    /**
     * Reads the fragment's items for count and view types; the single header view is inflated once
     * and reused for the header holder.
     */
    private inner class WalletAdapter : RecyclerView.Adapter<CardViewHolder>() {
        var headerView: View? = null
            private set

        private fun hasHeader(): Boolean = headerView != null

        private fun isHeaderAt(position: Int): Boolean =
            items[position].itemType == ListItem.TYPE_HEADER


        // The header spans the whole row of the grid
        private fun setupSpanSize() {
            // Without a view or a grid layout manager no lookup is set, and every item keeps the
            // default span of one.
            val rv = view?.findViewById<RecyclerView>(ViewIds.recycler_view) ?: return
            val layoutManager = rv.layoutManager
            if (layoutManager is GridLayoutManager) {
                layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        if (isHeaderAt(position)) {
                            // The header spans the full row (two with this grid); products and the
                            // repurchase card take one column each.
                            layoutManager.spanCount
                        } else {
                            1
                        }
                })
            }
        }

        fun addHeader(headerView: View) {
            // A second call throws IllegalStateException, since the adapter keeps only one header
            // view.
            check(!hasHeader()) { "hearview has already exists!" }
            // Full width and wrap height are needed because the view was inflated with no parent
            // and has no params yet.
            headerView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            this.headerView = headerView
            setupSpanSize()
            notifyItemInserted(0)
        }

        override fun onBindViewHolder(
            holder: CardViewHolder,
            position: Int
        ) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].itemType
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            itemType: Int
        ): CardViewHolder {
            return when (itemType) {
                // Safe to dereference because TYPE_HEADER enters items only when headerView is
                // set.
                ListItem.TYPE_HEADER -> BalanceViewHolder(
                    headerView!!
                )
                ListItem.TYPE_REPURCHASE -> RepurchaseViewHolder(
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.meet_wallet_repurchase_card_view, viewGroup, false)
                )
                else -> CoinViewHolder(
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.meet_wallet_card_view, viewGroup, false)
                )
            }
        }
    }

    /**
     * Delivered on the main thread; the boxed Integer type must match what the poster sends. Code
     * 4 redraws every row, and all other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventCode: Integer) {
        when (eventCode.toInt()) {
            4 -> adapter?.notifyDataSetChanged()
        }
    }

    /**
     * bind takes the adapter position and reads the matching entry from items.
     */
    abstract class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(position: Int)
    }

    /**
     * Holds the fragment weakly so a pending price query does not keep a destroyed fragment alive.
     */
    private class BillingResultListener(fragment: WalletFragment) :
        SkuDetailsResponseListener {
        private val mRef: WeakReference<WalletFragment> = WeakReference(fragment)
        override fun onSkuDetailsResponse(
            billingResult: BillingResult,
            list: List<SkuDetails>?
        ) {
            val fragment = mRef.get()
            // The list is passed on whatever the billing result code is; a null or empty list is
            // handled by onSkuDetailsLoaded.
            if (fragment != null && fragment.isAdded) {
                fragment.onSkuDetailsLoaded(list)
            }
        }

    }
}
