/*
 * Shows a vertically paged feed from a fragment-scoped FeedViewModel inside a pull-to-refresh
 * layout. onCreate builds the view models and reporter before any view exists. onViewCreated then
 * wires the pager, observes loadResult and starts the first load, whose outcome reaches
 * onLoadResult. Page selection is forwarded to the view model, and the selected item's id is
 * published through the activity-scoped VpViewModel. Hiding or showing the fragment writes
 * playingState and logs another feed open.
 */
package com.drarivel.chat.ui.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.drarivel.chat.MeetCherryApp
import com.drarivel.chat.ViewIds
import com.drarivel.chat.ui.babyfeed.FedBabyFragment
import com.drarivel.chat.ui.babyfeed.FeedEvents
import com.drarivel.chat.ui.babyfeed.FeedViewModel
import com.drarivel.chat.ui.babyfeed.VpViewModel
import com.drarivel.chat.utils.Logger
import com.drarivel.video.R

class FeedFragment : Fragment() {
    private lateinit var viewModel: FeedViewModel
    private lateinit var vpViewModel: VpViewModel
    private lateinit var feedReporter: FeedEvents

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so its items survive configuration changes but go away with the
        // fragment.
        viewModel = ViewModelProvider(this).get(FeedViewModel::class.java)
        // Scoped to the activity, so every fragment of that activity shares selectedBabyId and
        // playingState through this instance.
        vpViewModel = ViewModelProvider(requireActivity()).get(VpViewModel::class.java)
        // Must follow the viewModel assignment, since reading an unset lateinit property throws.
        feedReporter = FeedEvents(viewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs on each view creation; onHiddenChanged logs again whenever the fragment is shown.
        feedReporter.logFeedOpen()
        return inflater.inflate(R.layout.baby_feed_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Placed in onDestroy, so it runs once per fragment rather than on each view teardown.
        feedReporter.reset()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is an inner class holding this fragment, so it is detached from the pager as
        // the view goes away.
        requireView().findViewById<ViewPager2>(ViewIds.vpager).adapter = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding writes true and showing writes false.
        vpViewModel.playingState.value = hidden
        if (!hidden){
            feedReporter.logFeedOpen()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.srflayout)
            .setColorSchemeResources(R.color.colorAccent)

        requireView().findViewById<ViewPager2>(ViewIds.vpager).orientation =
            ViewPager2.ORIENTATION_VERTICAL
        requireView().findViewById<ViewPager2>(ViewIds.vpager).adapter = BabyPageAdapter(this)
        // Keeps up to three pages on each side of the current one created.
        requireView().findViewById<ViewPager2>(ViewIds.vpager).offscreenPageLimit = 3
        requireView().findViewById<ViewPager2>(ViewIds.vpager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    Logger.logDebug("XXN", "onPageSelected pos $position")
                    viewModel.onItemSelected(position)
                    // The id is looked up after onItemSelected has seen the same position.
                    vpViewModel.selectedBabyId.value = viewModel.getItemId(position)
                    // Runs on every page change; the view model decides from the position whether
                    // more items are needed.
                    viewModel.onPageNearEnd(position)
                }
            })

        viewModel.loadResult.observe(viewLifecycleOwner) { result ->
            onLoadResult(result)
        }

        // The spinner shows during the first load; onLoadResult clears it for either result.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.srflayout).isRefreshing = true
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.srflayout)
            .setOnRefreshListener {
                // A user pull passes true, while the first load in onViewCreated passes false.
                viewModel.loadFeed(true)
            }

        viewModel.loadFeed(false)
    }

    // true: the feed loaded, refresh the pages; false: re-enable pull-to-refresh and report no network
    fun onLoadResult(loaded: Boolean) {
        if (loaded) {
            // After a successful load, pulling is switched off, so refresh only becomes possible
            // again after a failed load.
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.srflayout).isEnabled = false
            // The adapter reads viewModel.items directly, so a full notify is needed after that
            // list changes.
            requireView().findViewById<ViewPager2>(ViewIds.vpager)
                .let {vpager->
                    (vpager.adapter as BabyPageAdapter).notifyDataSetChanged()
                }
        } else {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.srflayout).isEnabled = true
            Toast.makeText(MeetCherryApp.getAppContext(), R.string.network_is_not_available, Toast.LENGTH_SHORT)
                .show()
        }
        // Runs for both outcomes, stopping the spinner started in onViewCreated or by a pull.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.srflayout).isRefreshing = false
    }

    companion object {
    }

    /**
     * Inner so it reads the fragment's viewModel; page count and contents follow viewModel.items.
     */
    private inner class BabyPageAdapter(fa: Fragment) : FragmentStateAdapter(fa) {
        override fun getItemCount() = viewModel.items.size

        /**
         * Each page receives the item at its position, for example position 2 gets items[2].
         */
        override fun createFragment(position: Int) =
            FedBabyFragment.Companion.newInstance(viewModel.items[position])
    }
}
