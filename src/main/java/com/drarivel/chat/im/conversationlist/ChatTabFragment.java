package com.drarivel.chat.im.conversationlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.drarivel.chat.ViewIds;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.network.ChannelListManager;
import com.drarivel.chat.network.model.SimpleUser;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.BaseCherryFragment;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.video.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts two pages in a ViewPager2: page 0 is the conversation list and page 1 is the like-me list.
 * Each page has a title and an underline, and a badge counts likes.
 */
public final class ChatTabFragment extends BaseCherryFragment {
    private HashMap viewCache;
    /**
     * The index in lineViews and titleViews must match the page position, because setCurrentTab
     * matches them by index.
     */
    private final ArrayList<View> lineViews = new ArrayList<>();
    private int likeCount;
    private ChatPageAdapter mChatViewPageAdapter;
    private final ArrayList<TextView> titleViews = new ArrayList<>();

    /**
     * The page count is fixed at 2, and every position other than 0 builds a LikeMeListFragment.
     * With the default item ids, page 1 gets the tag "f1".
     */
    private final class ChatPageAdapter extends FragmentStateAdapter {
        public ChatPageAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int i) {
            return i == 0 ? new ConversationListFragment() : new LikeMeListFragment();
        }
    }

    /**
     * Titles and underlines are added in page order so their indices match the page positions. The
     * adapter is attached before setCurrentTab(0), which needs the pager to exist.
     */
    private final void initViews() {
        this.titleViews.add((TextView) findCachedView(ViewIds.common_toolbar_title));
        this.titleViews.add((TextView) findCachedView(ViewIds.common_toolbar_title_wholike));
        ((TextView) findCachedView(ViewIds.common_toolbar_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                setCurrentTab(0);
            }
        });
        ((TextView) findCachedView(ViewIds.common_toolbar_title_wholike)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                setCurrentTab(1);
            }
        });
        this.lineViews.add(findCachedView(ViewIds.message_line));
        this.lineViews.add(findCachedView(ViewIds.who_line));
        this.mChatViewPageAdapter = new ChatPageAdapter(this);
        ViewPager2 viewPager2 = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
        Intrinsics.checkExpressionValueIsNotNull(viewPager2, "chat_viewpager");
        // With only two pages, a limit of 1 keeps the page that isn't showing created. That lets
        // refreshLikeList find the like-me fragment by tag while page 0 is showing.
        viewPager2.setOffscreenPageLimit(1);
        ViewPager2 viewPager22 = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
        Intrinsics.checkExpressionValueIsNotNull(viewPager22, "chat_viewpager");
        ChatPageAdapter chatPageAdapter = this.mChatViewPageAdapter;
        if (chatPageAdapter != null) {
            viewPager22.setAdapter(chatPageAdapter);
            ((ViewPager2) findCachedView(ViewIds.chat_viewpager)).registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Clicks and swipes both end up in setCurrentTab, so the tab styling follows
                    // the pager either way.
                    setCurrentTab(position);
                }
            });
            setCurrentTab(0);
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mChatViewPageAdapter");
        throw null;
    }

    /**
     * Shows the underline and selects the title for tab i only. Opening tab 1 stores likeCount
     * first and then clears the badge. updateLikeCount(0) also resets the manager's current index
     * to 0.
     */
    private final void setCurrentTab(int i) {
        int size = this.lineViews.size();
        for (int i2 = 0; i2 < size; i2++) {
            View view = this.lineViews.get(i2);
            Intrinsics.checkExpressionValueIsNotNull(view, "lineViews[i]");
            // Hidden underlines are INVISIBLE, so they keep their space and the titles do
            // not shift.
            view.setVisibility(i == i2 ? View.VISIBLE : View.INVISIBLE);
        }
        int size2 = this.titleViews.size();
        for (int i3 = 0; i3 < size2; i3++) {
            TextView textView = this.titleViews.get(i3);
            Intrinsics.checkExpressionValueIsNotNull(textView, "titleViews[i]");
            textView.setSelected(i == i3);
        }
        ViewPager2 viewPager2 = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
        // The pager is null when no view exists, for example after onDestroyView has cleared the
        // cache.
        if (viewPager2 != null) {
            viewPager2.setCurrentItem(i, true);
            if (i == 1) {
                PrefStore.putInt("cr_k_l_m_c", this.likeCount);
                updateLikeCount(0);
                return;
            }
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Does nothing while isUnavailable() holds or before the like-me page fragment exists.
     */
    private final void refreshLikeList() {
        if (!isUnavailable()) {
            // ViewPager2 tags its page fragments as "f" + item id
            StringBuilder sb = new StringBuilder();
            sb.append("f");
            ChatPageAdapter chatPageAdapter = this.mChatViewPageAdapter;
            if (chatPageAdapter != null) {
                sb.append(chatPageAdapter.getItemId(1));
                Fragment findFragmentByTag = getChildFragmentManager().findFragmentByTag(sb.toString());
                if (!(findFragmentByTag instanceof LikeMeListFragment)) {
                    findFragmentByTag = null;
                }
                LikeMeListFragment likeMeListFragment = (LikeMeListFragment) findFragmentByTag;
                if (likeMeListFragment != null) {
                    ChannelListManager instance = ChannelListManager.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(instance, "LikeMeInstance.getInstance()");
                    List<SimpleUser> channelList = instance.getChannelList();
                    // For a null or empty list this only requests a load. The badge and the page
                    // stay as they were.
                    if (channelList == null || channelList.size() <= 0) {
                        ChannelListManager.getInstance().loadChannelList();
                        return;
                    }
                    // likeCount keeps the list size so setCurrentTab can store it. The badge
                    // instead shows the manager's current index.
                    this.likeCount = channelList.size();
                    ChannelListManager instance2 = ChannelListManager.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(instance2, "LikeMeInstance.getInstance()");
                    updateLikeCount(instance2.getCurrentIndex());
                    likeMeListFragment.reloadData();
                    return;
                }
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mChatViewPageAdapter");
            throw null;
        }
    }

    /**
     * Caches findViewById results per id. It returns null when there is no view. A null result is
     * looked up again on the next call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    /**
     * Does nothing when there is no view. A value of 0 or less hides the badge and
     * resets the manager's index to 0. A positive value is shown as text, so 3 shows "3".
     */
    public final void updateLikeCount(int i) {
        if (((TextView) findCachedView(ViewIds.like_me_count_txt)) != null) {
            if (i <= 0) {
                TextView textView = (TextView) findCachedView(ViewIds.like_me_count_txt);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    ChannelListManager instance = ChannelListManager.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(instance, "LikeMeInstance.getInstance()");
                    instance.setCurrentIndex(0);
                    return;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            TextView textView2 = (TextView) findCachedView(ViewIds.like_me_count_txt);
            if (textView2 != null) {
                textView2.setVisibility(View.VISIBLE);
                TextView textView3 = (TextView) findCachedView(ViewIds.like_me_count_txt);
                if (textView3 != null) {
                    textView3.setText(String.valueOf(i));
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        View inflate = layoutInflater.inflate(R.layout.fgmt_chat_tab, viewGroup, false);
        EventBusHelper.register(this);
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache must be emptied here, or a recreated view hierarchy would get views from the
        // old one.
        clearViewCache();
    }

    /**
     * Only status 9 triggers a refresh; other values are ignored. Delivery on the main thread is
     * required because the refresh touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(Integer num) {
        Intrinsics.checkParameterIsNotNull(num, "status");
        if (num.intValue() == 9) {
            refreshLikeList();
        }
    }

    /**
     * Child fragments do not receive onHiddenChanged when their parent is hidden, so the current
     * page is told directly. Showing this fragment while the like-me page is current clears the
     * badge.
     */
    @Override
    public void onHiddenChanged(boolean z) {
        super.onHiddenChanged(z);
        if (!z) {
            refreshLikeList();
        }
        if (((ViewPager2) findCachedView(ViewIds.chat_viewpager)) != null) {
            ViewPager2 viewPager2 = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
            Intrinsics.checkExpressionValueIsNotNull(viewPager2, "chat_viewpager");
            int currentItem = viewPager2.getCurrentItem();
            StringBuilder sb = new StringBuilder();
            sb.append("f");
            ChatPageAdapter chatPageAdapter = this.mChatViewPageAdapter;
            if (chatPageAdapter != null) {
                sb.append(chatPageAdapter.getItemId(currentItem));
                Fragment findFragmentByTag = getChildFragmentManager().findFragmentByTag(sb.toString());
                if (findFragmentByTag != null) {
                    findFragmentByTag.onHiddenChanged(z);
                }
                if (currentItem == 1 && !z) {
                    updateLikeCount(0);
                    return;
                }
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mChatViewPageAdapter");
            throw null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ThreadUtils.post(new Runnable() {
            @Override
            public final void run() {
                refreshLikeList();
            }
        });
    }
}
