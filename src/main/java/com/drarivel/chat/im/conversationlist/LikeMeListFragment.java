/*
 * Shows the like-me users in a RecyclerView and reports exposure of the page. setupRecyclerView
 * runs from onActivityCreated and gives likeMeList, the list this fragment owns, to a
 * LikeMeAdapter. reloadData, called from ChatTabFragment's refreshLikeList, refills that same list
 * from ChannelListManager's channel list and notifies the adapter. The hidden flag, which
 * ChatTabFragment forwards through onHiddenChanged, decides whether trackExposure reports
 * anything. The empty view is updated after setup and after each reload.
 */
package com.drarivel.chat.im.conversationlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.ViewIds;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.network.ChannelListManager;
import com.drarivel.chat.network.model.SimpleUser;
import com.drarivel.chat.ui.BaseCherryFragment;
import com.drarivel.video.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LikeMeListFragment extends BaseCherryFragment {
    private HashMap viewCache;
    /**
     * Last value passed to onHiddenChanged. It starts false, so onResume reports exposure even
     * before any hide event.
     */
    private boolean hidden;
    /**
     * Never reassigned. reloadData clears and refills this same list that the adapter was given.
     */
    private final List<SimpleUser> likeMeList = new ArrayList();
    private LikeMeAdapter mLikeMeAdapter;

    private final void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findCachedView(ViewIds.wholike_list_rc);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "wholike_list_rc");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives this list object and this fragment.
        this.mLikeMeAdapter = new LikeMeAdapter(this.likeMeList, this);
        recyclerView = (RecyclerView) findCachedView(ViewIds.wholike_list_rc);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "wholike_list_rc");
        LikeMeAdapter likeMeAdapter = this.mLikeMeAdapter;
        if (likeMeAdapter != null) {
            recyclerView.setAdapter(likeMeAdapter);
            ((RecyclerView) findCachedView(ViewIds.wholike_list_rc)).addItemDecoration(new SpacingItemDecoration());
            // Sets the empty view from whatever likeMeList holds at setup.
            updateEmptyView();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mLikeMeAdapter");
        throw null;
    }

    /**
     * Reports "likeme_p" with the pay tier and whether the list has entries. With 3 users,
     * cr_k_has_data is "true". Nothing is reported while hidden.
     */
    private final void trackExposure() {
        if (!this.hidden) {
            Map params = new HashMap();
            params.put("user_type", EventTracker.getPayTier());
            params.put("cr_k_has_data", String.valueOf(!this.likeMeList.isEmpty()));
            EventTracker.reportPageShowWithParams("likeme_p", params);
        }
    }

    private final void updateEmptyView() {
        TextView textView = (TextView) findCachedView(ViewIds.empty_view);
        Intrinsics.checkExpressionValueIsNotNull(textView, "empty_view");
        // Shown only when the list is empty.
        textView.setVisibility(this.likeMeList.size() <= 0 ? View.VISIBLE : View.GONE);
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Must run after setupRecyclerView, or the missing adapter makes it throw. An empty source
     * list leaves the current entries in place, but the adapter is still notified and the empty
     * view updated.
     */
    public final void reloadData() {
        ChannelListManager instance = ChannelListManager.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance, "LikeMeInstance.getInstance()");
        Collection channelList = instance.getChannelList();
        Intrinsics.checkExpressionValueIsNotNull(channelList, "data");
        if (!channelList.isEmpty()) {
            this.likeMeList.clear();
            this.likeMeList.addAll(channelList);
        }
        LikeMeAdapter likeMeAdapter = this.mLikeMeAdapter;
        if (likeMeAdapter != null) {
            likeMeAdapter.notifyDataSetChanged();
            updateEmptyView();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mLikeMeAdapter");
        throw null;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setupRecyclerView();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fgmt_wholike, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Only showing the page triggers a report. Hiding it just records the flag.
        if (!hidden) {
            trackExposure();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped inside trackExposure if the last onHiddenChanged hid the page.
        trackExposure();
    }
}
