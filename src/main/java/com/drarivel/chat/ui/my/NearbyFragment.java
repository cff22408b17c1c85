/*
 * Shows the nearby-user list in a pull-to-refresh RecyclerView backed by NearbyAdapter.
 * onViewCreated builds the adapter, spacing and click handling. The first onResume of each view
 * fetches from UserApi, and pull-to-refresh fetches again and shuffles the result. Server
 * callbacks look up views through a per-view id cache that onDestroyView clears, together with
 * resetting firstLoad. refreshAdapter runs on resume and whenever the fragment is shown again: it
 * reports a page view while visible and rebinds rows so greeting icons follow stored flags.
 */
package com.drarivel.chat.ui.my;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarivel.chat.ViewIds;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.network.ResultCallback;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.model.NearbyUser;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.ui.BaseCherryFragment;
import com.drarivel.chat.ui.adapter.BaseAdapter;
import com.drarivel.chat.ui.baby.BabyInfoCherryActivity;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.video.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Tapping a row opens the user's profile, and the row's button action lives in NearbyAdapter.
 */
public final class NearbyFragment extends BaseCherryFragment {
    /**
     * Maps a view id to the View found in the current view hierarchy. It is created lazily and
     * emptied when the view is destroyed.
     */
    private HashMap viewCache;
    /**
     * Reset to true in onDestroyView and cleared after the first onResume, so only that resume
     * triggers a fetch.
     */
    private boolean firstLoad = true;
    /**
     * Assigned in onViewCreated. Reads before that throw through requireNearbyAdapter or the
     * matching checks.
     */
    private NearbyAdapter mNearbyAdapter;
    private View mRoot;

    // Adds top spacing to every item except the first one
    public static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        ItemSpacingDecoration() {
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            Intrinsics.checkParameterIsNotNull(rect, "outRect");
            Intrinsics.checkParameterIsNotNull(view, "view");
            Intrinsics.checkParameterIsNotNull(recyclerView, "parent");
            Intrinsics.checkParameterIsNotNull(state, "state");
            // Position 0, and views with no adapter position (-1), get no offset. Every later row
            // gets 10dp above it.
            if (recyclerView.getChildAdapterPosition(view) > 0) {
                rect.top = DisplayUtils.dpToPx(10);
            }
        }
    }

    /**
     * A static accessor so the anonymous callbacks can reach the adapter. It throws
     * UninitializedPropertyAccessException if onViewCreated has not set it yet.
     */
    public static final NearbyAdapter requireNearbyAdapter(NearbyFragment nearbyFragment) {
        NearbyAdapter nearbyAdapter = nearbyFragment.mNearbyAdapter;
        if (nearbyAdapter != null) {
            return nearbyAdapter;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mNearbyAdapter");
        throw null;
    }

    /**
     * Shows the spinner, then requests the nearby list. shuffle is true only for pull-to-refresh.
     */
    private final void loadNearby(boolean shuffle) {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findCachedViewById(ViewIds.mRefreshLayout);
        Intrinsics.checkExpressionValueIsNotNull(swipeRefreshLayout, "mRefreshLayout");
        swipeRefreshLayout.setRefreshing(true);
        enqueueRequest(RetrofitClient.createService(UserApi.class).getNearby(), new ResultCallback<List<NearbyUser>>() {
            @Override
            public void onError(Throwable e) {
                // The response can arrive after the view is destroyed. At that point the cache has
                // no root to search and lookups return null, so the result is dropped.
                if (NearbyFragment.this.getView() == null) {
                    return;
                }
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) NearbyFragment.this.findCachedViewById(ViewIds.mRefreshLayout);
                Intrinsics.checkExpressionValueIsNotNull(refreshLayout, "mRefreshLayout");
                refreshLayout.setRefreshing(false);
                // A failed request keeps any rows already shown. The empty view appears only if
                // nothing was ever loaded.
                if (requireNearbyAdapter(NearbyFragment.this).getItems().isEmpty()) {
                    TextView emptyView = (TextView) NearbyFragment.this.findCachedViewById(ViewIds.empty_view);
                    Intrinsics.checkExpressionValueIsNotNull(emptyView, "empty_view");
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(List<NearbyUser> list) {
                if (NearbyFragment.this.getView() == null) {
                    return;
                }
                // A null or empty response leaves the adapter's current items in place, so a
                // refresh that returns nothing keeps old rows.
                if (list != null && !list.isEmpty()) {
                    List items = new ArrayList<>();
                    if (shuffle) {
                        // Move the items over in random order
                        List remaining = CollectionsKt.toMutableList((Collection) list);
                        Random random = new Random();
                        while (!remaining.isEmpty()) {
                            int nextInt = random.nextInt(remaining.size());
                            items.add(remaining.get(nextInt));
                            remaining.remove(nextInt);
                        }
                    } else {
                        // The response is copied into a new mutable list before it goes to the
                        // adapter.
                        items = CollectionsKt.toMutableList((Collection) list);
                    }
                    requireNearbyAdapter(NearbyFragment.this).setItems(items);
                }
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) NearbyFragment.this.findCachedViewById(ViewIds.mRefreshLayout);
                Intrinsics.checkExpressionValueIsNotNull(refreshLayout, "mRefreshLayout");
                // The empty view is shown exactly when the adapter ends up with no items.
                int visibility = View.VISIBLE;
                // Stops the spinner on every successful response, including an empty one.
                refreshLayout.setRefreshing(false);
                TextView emptyView;
                if (requireNearbyAdapter(NearbyFragment.this).getItems().isEmpty()) {
                    emptyView = (TextView) NearbyFragment.this.findCachedViewById(ViewIds.empty_view);
                    Intrinsics.checkExpressionValueIsNotNull(emptyView, "empty_view");
                } else {
                    emptyView = (TextView) NearbyFragment.this.findCachedViewById(ViewIds.empty_view);
                    Intrinsics.checkExpressionValueIsNotNull(emptyView, "empty_view");
                    visibility = View.GONE;
                }
                emptyView.setVisibility(visibility);
            }
        });
    }

    /**
     * Looks in the cache first, then searches the fragment's root view and stores the result. It
     * returns null when the fragment has no view. A null lookup is stored too, but it reads back
     * as a miss, so it is searched again next time.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /**
     * Views cached from a destroyed hierarchy would point at stale objects, so onDestroyView calls
     * this before a new view is built.
     */
    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Rebinds all rows so each one re-reads its greeted flag, which may have changed while the
     * list was off screen. It throws if the adapter was never created.
     */
    public final void refreshAdapter() {
        if (!isHidden()) {
            EventTracker.reportPageShow("nearby_p");
        }
        RecyclerView.Adapter adapter = this.mNearbyAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mNearbyAdapter");
            throw null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View inflate = layoutInflater.inflate(R.layout.fgmt_nearby, viewGroup, false);
        Intrinsics.checkExpressionValueIsNotNull(inflate, "inflater.inflate(R.layou\u2026nearby, container, false)");
        // mRoot is only written here and is then returned as the fragment's view.
        this.mRoot = inflate;
        if (inflate != null) {
            return inflate;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mRoot");
        throw null;
    }

    /**
     * The cache must be emptied here, or lookups for the next view would return views of this one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearFindViewByIdCache();
        // A recreated view gets a new, empty adapter, so its first resume fetches again.
        this.firstLoad = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshAdapter();
        }
    }

    @Override
    public void onResume() {
        // onViewCreated has already run by this point, so the view lookups and the adapter that
        // loadNearby needs exist.
        super.onResume();
        // Only the first resume of a view fetches from the server. Later resumes just rebind what
        // is already loaded.
        if (this.firstLoad) {
            loadNearby(false);
        }
        this.firstLoad = false;
        refreshAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, bundle);
        ((SwipeRefreshLayout) findCachedViewById(ViewIds.mRefreshLayout)).setColorSchemeResources(R.color.colorAccent);
        ((SwipeRefreshLayout) findCachedViewById(ViewIds.mRefreshLayout)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                NearbyFragment.this.loadNearby(true);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findCachedViewById(ViewIds.mNearbyRecyclerView);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "mNearbyRecyclerView");
        // A vertical linear list tied to the hosting activity.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each new view gets a new empty adapter, which is why firstLoad is reset when the view is
        // destroyed.
        this.mNearbyAdapter = new NearbyAdapter(this);
        NearbyAdapter nearbyAdapter = this.mNearbyAdapter;
        if (nearbyAdapter != null) {
            // This row layout must contain the views NearbyAdapter looks up, including
            // chat_item_status, which bindItem needs.
            nearbyAdapter.setItemLayout(R.layout.item_nearby_layout);
            RecyclerView recyclerView2 = (RecyclerView) findCachedViewById(ViewIds.mNearbyRecyclerView);
            Intrinsics.checkExpressionValueIsNotNull(recyclerView2, "mNearbyRecyclerView");
            NearbyAdapter nearbyAdapter2 = this.mNearbyAdapter;
            if (nearbyAdapter2 != null) {
                recyclerView2.setAdapter(nearbyAdapter2);
                ((RecyclerView) findCachedViewById(ViewIds.mNearbyRecyclerView)).addItemDecoration(new ItemSpacingDecoration());
                NearbyAdapter nearbyAdapter3 = this.mNearbyAdapter;
                if (nearbyAdapter3 != null) {
                    nearbyAdapter3.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, int viewType) {
                            Intrinsics.checkParameterIsNotNull(view, "view");
                            // A null item skips both the navigation and the event.
                            NearbyUser nearbyUser = requireNearbyAdapter(NearbyFragment.this).getItem(position);
                            if (nearbyUser != null) {
                                // The profile screen takes a UserBrief, so the row's fields are
                                // copied over and userStatus goes to status.
                                UserBrief userBrief = new UserBrief();
                                userBrief.userId = nearbyUser.userId;
                                userBrief.nickName = nearbyUser.nickName;
                                userBrief.status = nearbyUser.userStatus;
                                userBrief.avatar = nearbyUser.avatar;
                                userBrief.age = nearbyUser.age;
                                // The profile is opened before the event is reported, and
                                // "cr_nearby_fragment" tags the source.
                                BabyInfoCherryActivity.start(NearbyFragment.this.getActivity(), userBrief, "cr_nearby_fragment");
                                Map<String, String> map = new HashMap<>();
                                String userId = nearbyUser.userId;
                                Intrinsics.checkExpressionValueIsNotNull(userId, "nearbyItem.userId");
                                map.put("cr_baby_id", userId);
                                EventTracker.reportEvent("nearby_item", map);
                            }
                        }
                    });
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mNearbyAdapter");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mNearbyAdapter");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mNearbyAdapter");
            throw null;
        }
    }
}
