/*
 * Shows a two-column grid of users fetched from the server, ending in a footer cell that spans
 * both columns, and reloads it on resume or when the fragment is shown again if the list is empty
 * or more than three minutes old. loadBabies enqueues the request, and its callbacks fill
 * babyList, stop the refresh spinner, toggle the empty-state text and stamp lastLoadTime, which
 * refreshIfStale reads. The adapter reads babyList directly, so every change to the list must be
 * followed by notifyDataSetChanged. Each item's button checks a stored flag for the current user
 * and that peer: if it is unset, the button sends a greeting and sets the flag; if it is set, the
 * button starts a video chat.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drarivel.chat.ViewIds
import com.drarivel.chat.analytics.EventTracker
import com.drarivel.chat.im.GreetingMessenger
import com.drarivel.chat.im.SeduceManager
import com.drarivel.chat.network.ResultCallback
import com.drarivel.chat.network.RetrofitClient
import com.drarivel.chat.network.info.UserApi
import com.drarivel.chat.network.info.UserSession
import com.drarivel.chat.network.model.UserBrief
import com.drarivel.chat.prefs.PrefStore
import com.drarivel.chat.ui.BaseCherryFragment
import com.drarivel.chat.ui.VideoChatLauncher
import com.drarivel.chat.ui.videochat.PeerInfo
import com.drarivel.chat.utils.DisplayUtils
import com.drarivel.video.R
import com.facebook.drawee.view.SimpleDraweeView

class CalledFragment : BaseCherryFragment() {
    /**
     * Assigned in onViewCreated, so load callbacks and the span lookup must not run before the
     * view is created.
     */
    private lateinit var adapter: CalledAdapter
    /**
     * Shared with the adapter: positions 0 to size-1 map to this list, and position size is the
     * footer.
     */
    private val babyList: ArrayList<UserBrief>
    /**
     * Mirrors the last onHiddenChanged value so reportPageView can skip page views while the
     * fragment is hidden.
     */
    private var hidden: Boolean = false
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Zero means no load has succeeded yet; only the success callback updates it.
     */
    private var lastLoadTime: Long = 0L

    private inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Caches the item's views and opens the detail screen when the whole cell is tapped.
     */
    private inner class BabyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val avatar: SimpleDraweeView
        val phoneButton: ImageView
        val ageText: TextView
        val nameText: TextView
        val onlineStatus: ImageView

        init {
            this.avatar = itemView.findViewById(R.id.iv_icon)
            this.phoneButton = itemView.findViewById(R.id.phone_btn)
            this.ageText = itemView.findViewById(R.id.tv_age)
            this.nameText = itemView.findViewById(R.id.tv_name)
            this.onlineStatus = itemView.findViewById(R.id.iv_online_status)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition can be -1 while the list is changing; openBabyInfo's range check
            // drops that case and the footer position.
            openBabyInfo(adapterPosition)
        }
    }

    /**
     * The item count is the list size plus one footer, so even an empty list shows a single footer
     * cell.
     */
    inner class CalledAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val footerCount = 1
        private val footerViewType = 2
        private val itemViewType = 1

        // the last position is always the footer
        override fun getItemViewType(position: Int): Int {
            // With 4 users the count is 5, so position 4 is the footer and positions 0 to 3 are
            // users.
            return if (position == getItemCount() - 1) this.footerViewType else this.itemViewType
        }

        override fun getItemCount(): Int {
            return babyList.size + this.footerCount
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == this.footerViewType) {
                val footerView = LayoutInflater.from(viewGroup.context).
                    inflate(R.layout.layout_baby_list_footer, viewGroup, false)
                return FooterViewHolder(footerView)
            }
            val babyView = LayoutInflater.from(viewGroup.context).
                inflate(R.layout.layout_baby_item, viewGroup, false)
            return BabyViewHolder(babyView)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is BabyViewHolder) {
                val babyItem = babyList[position]
                if (!TextUtils.isEmpty(babyItem.avatar)) {
                    // avatar holds a comma-separated list of urls; the first one is shown
                    val avatar = babyItem.avatar.split(",")
                    // An avatar of "a.jpg, b.jpg" splits into "a.jpg" and " b.jpg", and the first
                    // entry is shown after trimming.
                    viewHolder.avatar.setImageURI(avatar[0].trim { it <= ' ' })
                } else {
                    viewHolder.avatar.setImageResource(R.drawable.meet_baby_placeholder)
                }
                viewHolder.ageText.text = babyItem.age + " / " + babyItem.country
                viewHolder.nameText.text = babyItem.nickName + ", " + babyItem.age
                viewHolder.nameText.requestLayout()
                if ("online" == babyItem.status) {
                    viewHolder.onlineStatus.setImageResource(R.drawable.meet_baby_online)
                } else if ("busy" == babyItem.status) {
                    viewHolder.onlineStatus.setImageResource(R.drawable.meet_baby_busy)
                } else {
                    // Resource 0 clears the icon for any status other than online or busy.
                    viewHolder.onlineStatus.setImageResource(0)
                }
                // once a greeting was sent, the button switches to a video call
                val key = "cr_k_s_s_hi_" + UserSession.getUserId() + '_' + babyItem.userId
                val saidHi = PrefStore.getBoolean(key, false)
                viewHolder.phoneButton.setImageResource(
                    if (saidHi) R.mipmap.ic_video else R.mipmap.meet_nearby_hi
                )
                // The listener captures saidHi at bind time; the greeting path rebinds the items
                // afterwards, so the next click sees the updated flag.
                viewHolder.phoneButton.setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        // buildTrackingParams runs before the flag is written below, so btn_state
                        // records the button's state before this click.
                        EventTracker.reportPageClick(
                            "calledlist_item",
                            this@CalledFragment.buildTrackingParams(babyItem)
                        )
                        PrefStore.putBoolean(key, true)
                        if (saidHi) {
                            startVideoChat(babyItem)
                        } else {
                            GreetingMessenger.companion.sendGreeting(babyItem.userId)
                            SeduceManager.Companion.sendSeduceWithAltChance(babyItem.userId.toLong())
                            // Rebinds every item so this button's icon switches to the video icon.
                            notifyDataSetChanged()
                        }
                    }
                })
            } else {
                // Assumes the footer layout's root view is a TextView.
                val footerText = viewHolder.itemView as TextView
                // The footer text is cleared only when the list is empty. Otherwise it shows the
                // layout's text again, as a holder bound while empty had lost it.
                if (babyList.isEmpty()) {
                    footerText.text = ""
                } else {
                    footerText.setText(R.string.meet_baby_footer)
                }
            }
        }

        /**
         * True only when the list is empty, because then the footer is the only item.
         */
        fun isEmptyState(): Boolean {
            return getItemCount() == this.footerCount
        }
    }

    /**
     * Even adapter positions (left column) get a 3.2dp right inset and all other positions get a
     * 3.2dp left inset, which makes a 6.4dp gap between columns; every cell gets a 6dp bottom
     * inset.
     */
    class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // A view being removed reports position -1, and -1 % 2 is -1 in Kotlin, so it takes
            // the second branch.
            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                outRect.set(
                    0, 0, DisplayUtils.dpToPx(3.2f),
                    DisplayUtils.dpToPx(6)
                )
            } else {
                outRect.set(
                    DisplayUtils.dpToPx(3.2f), 0, 0,
                    DisplayUtils.dpToPx(6)
                )
            }
        }
    }

    init {
        this.babyList = ArrayList()
    }

    private fun buildTrackingParams(babyItem: UserBrief): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["cr_baby_id"] = babyItem.userId.toString()
        map["btn_state"] =
            if (PrefStore.getBoolean("cr_k_s_s_hi_" + UserSession.getUserId() + '_' + babyItem.userId, false)) {
                    "phone"
                } else {
                    "sayhi"
                }
        map["user_type"] = EventTracker.getPayTier()
        return map
    }

    /**
     * Position values outside 0 to size-1, such as the footer or -1, are ignored, so a tap never
     * indexes past the list.
     */
    private fun openBabyInfo(position: Int) {
        if (position < 0 || position >= this.babyList.size) {
            return
        }
        val babyItem = this.babyList[position]
        BabyInfoCherryActivity.start(activity, babyItem, "cr_called_fragment")
        val params = HashMap<String, String>()
        params["cr_baby_id"] = babyItem.userId.toString()
        EventTracker.reportPageClick("called_p", params)
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fgmt_called, viewGroup, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Show and hide transactions do not call onResume, so a refresh and a page view are triggered
     * here when the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
        if (!hidden) {
            refreshIfStale()
            reportPageView()
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume babyList is empty, so this also performs the initial load.
        refreshIfStale()
        reportPageView()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setColorSchemeResources(R.color.colorAccent)
        this.adapter = CalledAdapter()
        this.layoutManager = GridLayoutManager(activity, 2)
        // the footer spans both columns
        this.layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The last position is the footer, so it takes both of the grid's two spans.
                return if (position == adapter.getItemCount() - 1) 2 else 1
            }
        })
        requireView().findViewById<RecyclerView>(ViewIds.baby_recycler_view).setLayoutManager(this.layoutManager)
        requireView().findViewById<RecyclerView>(ViewIds.baby_recycler_view).addItemDecoration(SpacingDecoration())
        requireView().findViewById<RecyclerView>(ViewIds.baby_recycler_view).setAdapter(this.adapter)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                this@CalledFragment.loadBabies()
            }
        })
        // The spinner is shown at creation and stays on until one of the load callbacks turns it
        // off.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setRefreshing(true)
    }

    private fun startVideoChat(babyItem: UserBrief) {
        // The full avatar string is passed on here, while the grid shows only its first entry.
        val peerInfo = PeerInfo(
            babyItem.userId.toLong(),
            babyItem.nickName,
            babyItem.avatar,
            1,
            babyItem.country,
            babyItem.age.toInt(),
            true
        )
        VideoChatLauncher.startVideoChat(
            requireActivity(),
            "cr_baby_list",
            peerInfo
        )
    }

    // reloads when nothing is loaded yet or the last load is older than three minutes
    private fun refreshIfStale() {
        // 3 * 60 * 1000 is 180000 ms, so a list loaded at time t is reloaded on a resume at t +
        // 200000 ms but not at t + 100000 ms.
        if (this.babyList.isEmpty() || System.currentTimeMillis() - this.lastLoadTime > 3 * 60 * 1000) {
            loadBabies()
        }
    }

    private fun reportPageView() {
        // onResume also fires while the fragment is hidden, and this guard keeps those calls from
        // counting as page views.
        if (!this.hidden) {
            EventTracker.reportPageShow("called_p")
        }
    }

    private fun loadBabies() {
        val service = RetrofitClient.createService(UserApi::class.java)
        enqueueRequest(service.getChatBabys(), object : ResultCallback<List<UserBrief>>() {
            override fun onSuccess(list: List<UserBrief>?) {
                // The response can arrive after the fragment has left its activity, so the
                // callback returns early before touching any views.
                if (activity == null || requireActivity().isFinishing || !isAdded || isRemoving) {
                    return
                }
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setRefreshing(false)
                // A null body leaves the previous items in place, but lastLoadTime is still
                // updated below.
                if (list != null) {
                    babyList.clear()
                    babyList.addAll(list)
                    adapter.notifyDataSetChanged()
                }
                // The empty text is shown only when no users are loaded, so it covers both a truly
                // empty result and an unchanged empty list.
                requireView().findViewById<TextView>(ViewIds.tv_empty).setVisibility(
                        if (adapter.isEmptyState()) View.VISIBLE else View.GONE
                    )
                lastLoadTime = System.currentTimeMillis()
            }

            // The error path does not update lastLoadTime, so the staleness check can retry the
            // load on the next resume or show.
            override fun onError(th: Throwable) {
                if (activity == null || requireActivity().isFinishing || !isAdded || isRemoving) {
                    return
                }
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.refresh_layout).setRefreshing(false)
                requireView().findViewById<TextView>(ViewIds.tv_empty).setVisibility(
                        if (adapter.isEmptyState()) View.VISIBLE else View.GONE
                    )
            }
        })
    }
}
