/*
 * Shows a two-column grid of user briefs fetched from BabyApi, with an optional horizontal
 * boost-card row at the top and a full-width footer at the end. onViewCreated builds the adapter
 * and grid, starts the first load and wires pull-to-refresh; onResume and onHiddenChanged then
 * call onBecomeVisible, which reloads a stale list and fetches or clears boost cards. The
 * fragment's babyItems and the adapter's boostCards are the shared state: item count, view types
 * and the position shift all derive from both. A per-user, per-item PrefStore flag decides whether
 * a row's button sends a greeting or starts a video call.
 */
package com.drarivel.chat.ui.baby

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drarivel.chat.ViewIds
import com.drarivel.chat.analytics.EventTracker
import com.drarivel.chat.im.GreetingMessenger
import com.drarivel.chat.im.SeduceManager
import com.drarivel.chat.im.adapter.BoostListAdapter
import com.drarivel.chat.network.ResultCallback
import com.drarivel.chat.network.RetrofitClient
import com.drarivel.chat.network.api.BabyApi
import com.drarivel.chat.network.info.UserApi
import com.drarivel.chat.network.info.UserSession
import com.drarivel.chat.network.model.UserBrief
import com.drarivel.chat.network.model.UserCard
import com.drarivel.chat.prefs.PrefStore
import com.drarivel.chat.ui.BaseCherryFragment
import com.drarivel.chat.ui.VideoChatLauncher
import com.drarivel.chat.ui.videochat.PeerInfo
import com.drarivel.chat.utils.DisplayUtils
import com.drarivel.video.R
import com.facebook.drawee.view.SimpleDraweeView
import java.util.ArrayList
import java.util.HashMap
import java.util.Random

class BabyFragment : BaseCherryFragment() {
    /**
     * Assigned only in onViewCreated; onBecomeVisible and updateBabyList use it, so they depend on
     * the lifecycle running them after the view exists.
     */
    private lateinit var adapter: BabyAdapter
    /**
     * Holds the last value passed to onHiddenChanged so that trackBabyPage can skip the page-show
     * event while the fragment is hidden.
     */
    private var hidden: Boolean = false
    /**
     * Rows of the grid, replaced wholesale on each successful load and never appended to.
     */
    private val babyItems = mutableListOf<UserBrief>()
    private lateinit var layoutManager: GridLayoutManager

    // ── Track helpers ──────────────────────────────────────────────────────

    private fun buildTrackParams(babyItem: UserBrief): HashMap<String, String> {
        // btn_state comes from the same PrefStore flag the adapter uses for the button icon. The
        // click handler calls this before it sets the flag, so the first tap on a never-greeted
        // item reports "sayhi".
        val params = HashMap<String, String>()
        params["cr_baby_id"] = babyItem.userId

        // The key joins the current user id and the item's userId, so the greeting state is per
        // account and per item; the adapter builds the same key, and both must stay identical.
        val key = "cr_k_s_s_hi_${UserSession.getUserId()}_${babyItem.userId}"
        val isSaidHi = PrefStore.getBoolean(key, false)
        params["btn_state"] = if (isSaidHi) "phone" else "sayhi"

        params["user_type"] = EventTracker.getPayTier()
        return params
    }

    // ── Click ──────────────────────────────────────────────────────────────

    private fun openItem(position: Int) {
        // Positions outside babyItems are ignored silently, such as a shifted position from a
        // holder that is no longer bound.
        if (position in babyItems.indices) {
            val babyItem = babyItems[position]
            BabyInfoCherryActivity.start(activity, babyItem, "cr_baby_fragment")

            EventTracker.reportPageClick("baby_p", HashMap<String, String>().apply {
                put("cr_baby_id", babyItem.userId)
            })
        }
    }

    private fun callBaby(babyItem: UserBrief) {
        // userId is a String parsed with toLong here, which throws NumberFormatException for a
        // non-numeric id.
        val peer = PeerInfo(
            babyItem.userId.toLong(),
            babyItem.nickName,
            babyItem.avatar,
            1,
            babyItem.country,
            babyItem.age.toInt(),
            true
        )
        VideoChatLauncher.startVideoChat(requireActivity(), "cr_baby_called",peer)
    }

    // ── Boost state ────────────────────────────────────────────────────────

    private fun shouldShowBoost(): Boolean = UserSession.shouldShowBoostMe()

    // ── Track helpers ──────────────────────────────────────────────────────

    private fun trackBabyPage() {
        // onHiddenChanged calls this only when shown, so the check matters for onResume, which
        // also runs while the fragment is hidden.
        if (!hidden) {
            EventTracker.reportPageShow("baby_p")
        }
    }

    private fun onBecomeVisible() {
        // Rebinds every row so that each one rereads its PrefStore greeting flag and button icon.
        adapter.notifyDataSetChanged()

        // Reload the list when the last refresh is older than three minutes
        val lastRefreshTime = PrefStore.getBabyLastRefreshTime()
        // A stored time of 0 skips the reload. Otherwise, with 200000 ms elapsed the list is
        // reloaded (more than 180000), and with 120000 ms elapsed it is not.
        if (!(lastRefreshTime == 0L || System.currentTimeMillis() - lastRefreshTime <= 180000)) {
            loadBabies()
        }
        // Runs on every visibility change, whether or not the list was reloaded.
        updateBabyList()
    }

    // ── Data loading ───────────────────────────────────────────────────────

    private fun updateBabyList() {
        // When the boost row is to be shown, boost cards are fetched only if none are held yet;
        // otherwise the boost row is cleared.
        when (shouldShowBoost()) {
            // Fetching only when empty keeps an existing boost row, and its shuffled order, across
            // visibility changes.
            true -> { if (adapter.hasNoBoostCards()) loadRandomBabies() }
            false -> adapter.setBoostCards(ArrayList())
        }
    }

    private fun loadRandomBabies() {
        val request = RetrofitClient.createService(UserApi::class.java).getBoostMe()
        enqueueRequest(request, object : ResultCallback<List<UserCard>>() {
            override fun onSuccess(resp: List<UserCard>?) {
                // A null response is dropped and leaves the current boost cards unchanged.
                if (isUnavailable() || resp == null) return
                val tempList = resp.toMutableList()
                val newList = mutableListOf<UserCard>()
                val random = Random()
                // Shuffles by moving a random element from a copy each pass. With 3 cards the
                // picks come from 3, then 2, then 1 remaining, which gives a random permutation.
                while (tempList.size > 0) {
                    val index = random.nextInt(tempList.size)
                    newList.add(tempList[index])
                    tempList.removeAt(index)
                }
                // An empty response keeps the previous boost cards rather than clearing the row.
                if (newList.size > 0) adapter.setBoostCards(newList)
            }
            // Errors are ignored, and hasNoBoostCards stays true, so the next visibility change or
            // swipe tries again.
            override fun onError(error: Throwable?) {}
        })
    }

    private fun loadBabies() {
        val request = RetrofitClient.createService(BabyApi::class.java).getBabyList()
        enqueueRequest(request, object : ResultCallback<List<UserBrief>>() {
            override fun onSuccess(resp: List<UserBrief>?) {
                // Returns early when the fragment is detached, removing or its activity is
                // finishing, before requireView or requireActivity could throw.
                if (activity == null || requireActivity().isFinishing || !isAdded || isRemoving) return
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout)
                // Stops the spinner whether it was started by a swipe or by onViewCreated.
                refreshLayout.isRefreshing = false
                // A null body keeps the old list, but the refresh time below is still stamped.
                if (resp != null) {
                    babyItems.clear()
                    babyItems.addAll(resp)
                    adapter.notifyDataSetChanged()
                }
                val emptyView = requireView().findViewById<TextView>(ViewIds.tv_empty)
                // The empty view is shown only when the adapter holds nothing but its footer.
                emptyView.visibility = if (adapter.isEmptyState()) View.VISIBLE else View.GONE
                // Only success stamps the time; onError leaves the stored time untouched.
                PrefStore.setBabyLastRefreshTime(System.currentTimeMillis())
            }
            override fun onError(error: Throwable?) {
                // Same detach guard as onSuccess. A failed load keeps the current rows and only
                // updates the spinner and empty view.
                if (activity == null || requireActivity().isFinishing || !isAdded || isRemoving) return
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout)
                refreshLayout.isRefreshing = false
                val emptyView = requireView().findViewById<TextView>(ViewIds.tv_empty)
                emptyView.visibility = if (adapter.isEmptyState()) View.VISIBLE else View.GONE
            }
        })
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fgmt_baby, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
        if (!hidden) {
            onBecomeVisible()
            trackBabyPage()
        }
    }

    override fun onResume() {
        super.onResume()
        onBecomeVisible()
        trackBabyPage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout)
        refreshLayout.setColorSchemeResources(R.color.colorAccent)
        adapter = BabyAdapter()
        layoutManager = GridLayoutManager(activity, 2)
        // The footer (last position) and the boost row take both spans, and each baby card takes
        // one column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (position == adapter.itemCount - 1 || adapter.getItemViewType(position) == adapter.getBoostViewType()) 2 else 1
        }
        requireView().findViewById<RecyclerView>(ViewIds.baby_recycler_view).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(ViewIds.baby_recycler_view).addItemDecoration(BabyItemDecoration())
        requireView().findViewById<RecyclerView>(ViewIds.baby_recycler_view).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A swipe rechecks the boost row and refetches the list; loadBabies stops the
                // spinner when it answers.
                updateBabyList()
                loadBabies()
            }
        })
        // Setting isRefreshing does not fire onRefresh, so the spinner is shown by hand here and
        // cleared in loadBabies.
        refreshLayout.isRefreshing = true
        loadBabies()
    }

    // ── Adapter ────────────────────────────────────────────────────────────

    private inner class BabyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val TYPE_BABY = 1
        private val TYPE_FOOTER = 2
        private val TYPE_BOOST = 3
        /**
         * Exactly one footer row and at most one boost row are added to the count around
         * babyItems.
         */
        private val FOOTER_COUNT = 1
        private val BOOST_ROW_COUNT = 1
        private val boostCards = ArrayList<UserCard>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            TYPE_FOOTER -> FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_baby_list_footer, parent, false))
            TYPE_BOOST -> BoostViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_boost_me, parent, false))
            else -> BabyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_baby_item, parent, false))
        }

        /**
         * The footer is tested first. With 3 babies and boost cards the count is 5: position 0 is
         * boost, 1 to 3 are babies and 4 is the footer. With no babies it is 0 boost and 1 footer.
         */
        override fun getItemViewType(position: Int): Int = when {
            position == itemCount - 1 -> TYPE_FOOTER
            position == 0 && !boostCards.isEmpty() -> TYPE_BOOST
            else -> TYPE_BABY
        }

        override fun getItemCount(): Int = babyItems.size + FOOTER_COUNT + (if (boostCards.isEmpty()) 0 else BOOST_ROW_COUNT)

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is BabyViewHolder) {
                // babyItems and boostCards are separate lists. The boost row takes position 0 only
                // when boostCards is non-empty, so baby rows shift down by one.
                val i = if (!boostCards.isEmpty()) position - 1 else position
                val babyItem = babyItems[i]
                if (!TextUtils.isEmpty(babyItem.avatar)) {
                    // avatar may hold several comma-separated URLs; only the first one is shown,
                    // trimmed of characters at or below a space.
                    viewHolder.avatarView.setImageURI(babyItem.avatar.split(",")[0].trim { it <= ' ' })
                } else {
                    viewHolder.avatarView.setImageResource(R.drawable.meet_baby_placeholder)
                }
                viewHolder.ageView.text = "${babyItem.age} / ${babyItem.country}"
                viewHolder.nameView.text = "${babyItem.nickName}, ${babyItem.age}"
                viewHolder.nameView.requestLayout()
                // Any other status sets resource 0, so a recycled view does not keep the previous
                // row's icon.
                when (babyItem.status) {
                    "online" -> viewHolder.onlineStatusView.setImageResource(R.drawable.meet_baby_online)
                    "busy" -> viewHolder.onlineStatusView.setImageResource(R.drawable.meet_baby_busy)
                    else -> viewHolder.onlineStatusView.setImageResource(0)
                }
                val key = "cr_k_s_s_hi_${UserSession.getUserId()}_${babyItem.userId}"
                val isSaidHi = PrefStore.getBoolean(key, false)
                // isSaidHi is captured at bind time, and the click lambda below acts on that
                // value, not on a fresh read.
                viewHolder.phoneButton.setImageResource(if (isSaidHi) R.mipmap.ic_video else R.mipmap.meet_nearby_hi)
                viewHolder.phoneButton.setOnClickListener {
                    EventTracker.reportPageClick("babylist_item", buildTrackParams(babyItem))
                    // The flag is set before branching, so after a greeting the rebind shows the
                    // video icon and the next tap calls.
                    PrefStore.putBoolean(key, true)
                    if (isSaidHi) {
                        callBaby(babyItem)
                    } else {
                        GreetingMessenger.companion.sendGreeting(babyItem.userId)
                        SeduceManager.Companion.sendSeduceWithAltChance(babyItem.userId.toLong())
                        // The full rebind refreshes this row's icon after the flag change.
                        notifyDataSetChanged()
                    }
                }
            } else if (viewHolder is FooterViewHolder) {
                val textView = viewHolder.itemView as TextView
                // The footer text is blanked when there are no babies, so only the empty view
                // speaks.
                if (babyItems.isEmpty()) textView.text = "" else textView.setText(R.string.meet_baby_footer)
            } else if (viewHolder is BoostViewHolder) {
                // The nested horizontal list is fed the adapter's current boostCards each time the
                // boost row binds.
                viewHolder.conversationAdapter.setItems(boostCards)
                viewHolder.conversationAdapter.notifyDataSetChanged()
            }
        }

        fun getBoostViewType(): Int = TYPE_BOOST
        /**
         * True only when the count equals the footer alone. While boost cards exist the count is
         * larger, so the empty view stays hidden even with no babies.
         */
        fun isEmptyState(): Boolean = getItemCount() == FOOTER_COUNT
        fun hasNoBoostCards(): Boolean = boostCards.isEmpty()

        /**
         * Replaces the cards and rebinds everything, because adding or removing the boost row
         * shifts every position.
         */
        fun setBoostCards(resp: List<UserCard>) {
            boostCards.clear()
            boostCards.addAll(resp)
            notifyDataSetChanged()
        }
    }

    // ── ViewHolders ────────────────────────────────────────────────────────

    private inner class BabyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val avatarView: SimpleDraweeView = itemView.findViewById(R.id.iv_icon)
        val ageView: TextView = itemView.findViewById(R.id.tv_age)
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
        val onlineStatusView: ImageView = itemView.findViewById(R.id.iv_online_status)
        val phoneButton: ImageView = itemView.findViewById(R.id.phone_btn)

        init { itemView.setOnClickListener(this) }

        override fun onClick(view: View) {
            val position = adapterPosition
            // Undoes the same boost-row shift as onBindViewHolder before openItem checks the
            // range.
            val i = if (!adapter.hasNoBoostCards()) position - 1 else position
            openItem(i)
        }
    }

    private inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class BoostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val headView: ImageView = itemView.findViewById(R.id.boost_head)
        private val conversationView: RecyclerView = itemView.findViewById(R.id.conversation_recycler_view)
        val conversationAdapter = BoostListAdapter()

        init {
            // The boost cards scroll horizontally inside the single full-width row.
            conversationView.layoutManager = LinearLayoutManager(requireContext()).apply { orientation = LinearLayoutManager.HORIZONTAL }
            conversationView.adapter = conversationAdapter
            // A tap on the head image is passed to BoostListAdapter.onBoostClick with that view.
            headView.setOnClickListener { conversationAdapter.onBoostClick(headView) }
        }
    }

    // ── ItemDecoration ─────────────────────────────────────────────────────

    private class BabyItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // The offset is in dp and is converted to px for each side.
            val offset = 3.2f
            // The left column (span 0) gets a 3.2dp right gap and the right one a 3.2dp left gap,
            // for 6.4dp between columns whether or not the boost row comes first, plus 6dp below
            // each item.
            if ((view.layoutParams as GridLayoutManager.LayoutParams).spanIndex == 0)
                // Kotlin indexed assignment here calls Rect.set(left, top, right, bottom).
                // Full-width rows also have spanIndex 0, so they take this branch and get the
                // right gap.
                outRect[0, 0, DisplayUtils.dpToPx(offset)] = DisplayUtils.dpToPx(6)
            else
                outRect[DisplayUtils.dpToPx(offset), 0, 0] = DisplayUtils.dpToPx(6)
        }
    }
}
