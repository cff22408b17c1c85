/*
 * Hosts a three-page ViewPager2 under a row of three title tabs, each with an underline view, plus
 * a pulsing boost button that opens a VIP page. initViews runs from onActivityCreated, once the
 * layout from onCreateView exists, and must run before selectTab or updateBoostAnimation because
 * it fills navigators, pageAdapter and scaleAnimator. Title clicks and pager swipes both go
 * through selectTab, which keeps the highlight and the current page in step. Views are looked up
 * through findViewCached, whose map is emptied in onDestroyView so a recreated layout is searched
 * afresh. onResume and onHiddenChanged decide whether the boost button shows and whether its
 * one-time pulse plays.
 */
package com.drarivel.chat.ui.baby;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.drarivel.chat.ViewIds;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.VipPageLauncher;
import com.drarivel.chat.ui.my.NearbyFragment;
import com.drarivel.chat.utils.ViewUtils.ViewAnimUtils;
import com.drarivel.video.R;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class BabyTabFragment extends Fragment {
    /**
     * Maps a boxed view id to the View found for it in the current layout; created on first lookup
     * and cleared when the view is destroyed.
     */
    private HashMap viewCache;
    /**
     * One (underline, title) pair per tab, in page order, so a list index equals the pager
     * position used by selectTab.
     */
    private List<? extends Pair<? extends View, ? extends TextView>> navigators;
    private BabyPagerAdapter pageAdapter;
    private ObjectAnimator scaleAnimator;

    private void initViews() {
        // The order here must match BabyPagerAdapter.createFragment: index 0 BabyFragment, 1
        // NearbyFragment, 2 CalledFragment.
        List tabs = CollectionsKt.listOf(new Pair[]{new Pair(this.findViewCached(ViewIds.baby_line), (TextView) this.findViewCached(ViewIds.baby_title)), new Pair(this.findViewCached(ViewIds.baby_nearby_line), (TextView) this.findViewCached(ViewIds.baby_nearby_title)), new Pair(this.findViewCached(ViewIds.baby_called_line), (TextView) this.findViewCached(ViewIds.baby_called_title))});
        this.navigators = tabs;
        this.findViewCached(ViewIds.baby_title).setOnClickListener((new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                BabyTabFragment.this.selectTab(0);
            }
        }));
        this.findViewCached(ViewIds.baby_nearby_title).setOnClickListener((new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                BabyTabFragment.this.selectTab(1);
            }
        }));
        this.findViewCached(ViewIds.baby_called_title).setOnClickListener((new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                BabyTabFragment.this.selectTab(2);
            }
        }));
        this.pageAdapter = new BabyPagerAdapter(this);
        ViewPager2 viewPager = (ViewPager2) this.findViewCached(ViewIds.baby_viewpager);
        // With three pages, a limit of 2 keeps every other page alive whichever page is current,
        // so switching tabs does not recreate page fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(this.pageAdapter);
        ((ViewPager2) this.findViewCached(ViewIds.baby_viewpager)).registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Syncs the highlight after a swipe; selectTab then calls setCurrentItem with the
                // page already current, which ViewPager2 ignores, so the two calls do not loop.
                BabyTabFragment.this.selectTab(position);
            }
        });
        // Runs after the callback is registered, so any callback fired here lands on the same
        // index 0.
        this.selectTab(0);
        // Keyframes 1, 1.1, 1, 0.9, 1 make one grow-then-shrink pulse per 1200 ms cycle.
        PropertyValuesHolder animatorScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.1f, 1f, 0.9f, 1f);
        PropertyValuesHolder animatorScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f, 1f, 0.9f, 1f);
        this.scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(this.findViewCached(ViewIds.ic_boost_me), animatorScaleX, animatorScaleY);
        this.scaleAnimator.setDuration(1200L);
        // A repeat count of 4 plays the pulse five times in all, about 6 seconds, unless
        // cancelled.
        this.scaleAnimator.setRepeatCount(4);
        this.findViewCached(ViewIds.ic_boost_me).setOnClickListener((new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Bundle bundle = new Bundle();
                // The from_page extra tells the VIP page which entry point opened it.
                bundle.putString("from_page", "boost_me");
                VipPageLauncher.openPage(BabyTabFragment.this.requireActivity(), bundle, 1);
            }
        }));
    }

    /**
     * Requires initViews to have run, since it uses scaleAnimator; called on every resume and
     * every time the fragment is shown again.
     */
    private void updateBoostAnimation() {
        // Users with an active VIP never see the boost button.
        if (UserSession.isVipActive()) {
            this.scaleAnimator.cancel();
            this.findViewCached(ViewIds.ic_boost_me).setVisibility(View.GONE);
        } else {
            this.findViewCached(ViewIds.ic_boost_me).setVisibility(View.VISIBLE);
            // The boost animation is played only once
            if (!PrefStore.getBoolean("cr_k_bo_m_an", false)) {
                // The flag is written before starting, so later calls skip the pulse even if this
                // run is cancelled part way.
                PrefStore.putBoolean("cr_k_bo_m_an", true);
                this.scaleAnimator.start();
            }
        }
    }

    /**
     * Returns null while the fragment has no view, for example before onCreateView returns or
     * after onDestroyView, and caches nothing then. A lookup that finds nothing stores null, which
     * the next call treats as a miss and searches again.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Called from onDestroyView so views from a destroyed layout are not handed out after the
     * fragment gets a new one.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Requires navigators from initViews. An index outside 0 to 2 leaves every tab unhighlighted,
     * while the pager still receives that index.
     */
    public final void selectTab(int index) {
        int position = 0;
        Iterable tabs = this.navigators;
        Iterator iterator = tabs.iterator();

        // Highlight the chosen tab's underline and title, then switch the page
        while (iterator.hasNext()) {
            Object next = iterator.next();
            int nextPosition = position + 1;

            Pair tab = (Pair) next;
            View line = (View) tab.getFirst();
            TextView title = (TextView) tab.getSecond();
            // Exactly one pair matches a valid index; for example index 1 shows the nearby
            // underline and selects its title while hiding the other two.
            if (position == index) {
                ViewAnimUtils.show(line);
                title.setSelected(true);
            } else {
                ViewAnimUtils.hide(line);
                title.setSelected(false);
            }

            position = nextPosition;
        }

        ((ViewPager2) this.findViewCached(ViewIds.baby_viewpager)).setCurrentItem(index, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fgmt_baby_tab, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Skipped when there is no view, since the pager and its pages exist only with one.
        if (this.findViewCached(ViewIds.baby_viewpager) != null) {
            int index = ((ViewPager2) this.findViewCached(ViewIds.baby_viewpager)).getCurrentItem();
            // Forward the hidden state to the fragment of the current page
            Fragment child = this.getChildFragmentManager().findFragmentByTag("f" + this.pageAdapter.getItemId(index));
            // FragmentStateAdapter tags each page fragment "f" plus its item id, which by default
            // is the position, so page 1 is found as "f1"; a page not yet created gives null.
            if (child != null) {
                child.onHiddenChanged(hidden);
            }
        }

        // The boost state is refreshed only when the fragment becomes visible with its view.
        if (!hidden && this.getView() != null) {
            this.updateBoostAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a VIP state change made while away shows or
        // hides the button here.
        this.updateBoostAnimation();
    }

    /**
     * Creates each page fragment only when the pager first needs it; the fixed count of 3 matches
     * the three tab pairs.
     */
    private final class BabyPagerAdapter extends FragmentStateAdapter {
        public BabyPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new BabyFragment();
                    break;
                case 1:
                    fragment = new NearbyFragment();
                    break;
                // Position 2, and any other value, gives the called page.
                default:
                    fragment = new CalledFragment();
            }

            return fragment;
        }
    }
}
