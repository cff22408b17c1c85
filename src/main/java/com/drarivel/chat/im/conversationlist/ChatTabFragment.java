/*
 * Hosts a two-page ViewPager2, with conversations on page 0 and the like-me list on page 1, and
 * uses two toolbar titles with underlines as its tabs. initViews runs from onActivityCreated,
 * after onCreateView has inflated the layout, and sends title taps and page swipes through
 * setCurrentTab, which keeps the underlines, title selection and pager page in step.
 * refreshLikeList runs on resume, when the fragment is shown again, and on the bus event 9. It
 * reads ChannelListManager's shared channel list, keeps its size in likeCount, sets the badge and
 * reloads the like-me page. Opening page 1 stores likeCount in PrefStore and clears the badge.
 */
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

public final class ChatTabFragment extends BaseCherryFragment {
    /**
     * Maps a view id to the View found for it. findCachedView creates it on first use, and
     * onDestroyView empties it.
     */
    private HashMap viewCache;
    /**
     * Underlines in tab order. setCurrentTab treats index i as pager position i, so index 0 is the
     * message tab and index 1 is the who tab.
     */
    private final ArrayList<View> lineViews = new ArrayList<>();
    /**
     * Size of the channel list from the last refreshLikeList that found data. It stays 0 until
     * then, and setCurrentTab(1) writes it to PrefStore.
     */
    private int likeCount;
    private ChatPageAdapter mChatViewPageAdapter;
    /**
     * Titles in the same tab order as lineViews. setCurrentTab selects only the one at the pager
     * position.
     */
    private final ArrayList<TextView> titleViews = new ArrayList<>();

    /**
     * Always two pages. Position 0 builds a ConversationListFragment and any other position builds
     * a LikeMeListFragment. getItemId is not overridden, so FragmentStateAdapter's default id is
     * the position, which the "f" + id tag lookups depend on.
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
        public Fragment createFragment(int position) {
            return position == 0 ? new ConversationListFragment() : new LikeMeListFragment();
        }
    }

    /**
     * Both lists must be filled before setCurrentTab(0) at the end, because setCurrentTab loops
     * over them to set underline and title state.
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
        ViewPager2 chatPager = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
        Intrinsics.checkExpressionValueIsNotNull(chatPager, "chat_viewpager");
        // With only two pages, a limit of 1 keeps the page that is not shown alive too, so
        // refreshLikeList can find the like-me fragment by tag while page 0 is on screen.
        chatPager.setOffscreenPageLimit(1);
        chatPager = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
        Intrinsics.checkExpressionValueIsNotNull(chatPager, "chat_viewpager");
        ChatPageAdapter chatPageAdapter = this.mChatViewPageAdapter;
        if (chatPageAdapter != null) {
            chatPager.setAdapter(chatPageAdapter);
            ((ViewPager2) findCachedView(ViewIds.chat_viewpager)).registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    setCurrentTab(position);
                }
            });
            // Starts on page 0, so the message underline is the only visible one and the first
            // title is selected.
            setCurrentTab(0);
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mChatViewPageAdapter");
        throw null;
    }

    /**
     * Shows the underline and selects the title for that tab only. Opening tab 1 stores likeCount
     * first and then clears the badge. updateLikeCount(0) also resets the manager's current index
     * to 0.
     */
    private final void setCurrentTab(int position) {
        int lineCount = this.lineViews.size();
        for (int i = 0; i < lineCount; i++) {
            View view = this.lineViews.get(i);
            Intrinsics.checkExpressionValueIsNotNull(view, "lineViews[i]");
            // Hidden underlines are INVISIBLE, so they keep their space and the titles do
            // not shift.
            view.setVisibility(position == i ? View.VISIBLE : View.INVISIBLE);
        }
        int titleCount = this.titleViews.size();
        for (int i = 0; i < titleCount; i++) {
            TextView textView = this.titleViews.get(i);
            Intrinsics.checkExpressionValueIsNotNull(textView, "titleViews[i]");
            textView.setSelected(position == i);
        }
        ViewPager2 chatPager = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
        if (chatPager != null) {
            chatPager.setCurrentItem(position, true);
            if (position == 1) {
                PrefStore.putInt("cr_k_l_m_c", this.likeCount);
                updateLikeCount(0);
                return;
            }
            return;
        }
        // Reached when the fragment has no view, because findCachedView returned null. This throws
        // instead of skipping the page change.
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Finds page 1's fragment under the tag "f1" and does nothing if that fragment has not been
     * created. With no data it only asks the manager to load and keeps the old likeCount and
     * badge.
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
                // Any other fragment under this tag is treated as absent, so the cast below cannot
                // fail.
                if (!(findFragmentByTag instanceof LikeMeListFragment)) {
                    findFragmentByTag = null;
                }
                LikeMeListFragment likeMeListFragment = (LikeMeListFragment) findFragmentByTag;
                if (likeMeListFragment != null) {
                    ChannelListManager instance = ChannelListManager.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(instance, "LikeMeInstance.getInstance()");
                    List<SimpleUser> channelList = instance.getChannelList();
                    // The load is not awaited here. likeCount and the badge keep their previous
                    // values until a later refresh finds data.
                    if (channelList == null || channelList.size() <= 0) {
                        ChannelListManager.getInstance().loadChannelList();
                        return;
                    }
                    this.likeCount = channelList.size();
                    instance = ChannelListManager.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(instance, "LikeMeInstance.getInstance()");
                    // The badge shows the manager's current index, not the list size. With 5 users
                    // and index 2, likeCount becomes 5 and the badge reads "2".
                    updateLikeCount(instance.getCurrentIndex());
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
     * Returns null when the fragment has no view. A null result from findViewById is stored, but
     * get returns null for it, so the next call looks it up again.
     */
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

    /**
     * Does nothing when there is no view. A value of 0 or less hides the badge and
     * resets the manager's index to 0. A positive value is shown as text, so 3 shows "3".
     */
    public final void updateLikeCount(int count) {
        if (((TextView) findCachedView(ViewIds.like_me_count_txt)) != null) {
            if (count <= 0) {
                TextView countText = (TextView) findCachedView(ViewIds.like_me_count_txt);
                if (countText != null) {
                    countText.setVisibility(View.GONE);
                    ChannelListManager instance = ChannelListManager.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(instance, "LikeMeInstance.getInstance()");
                    instance.setCurrentIndex(0);
                    return;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            TextView countText = (TextView) findCachedView(ViewIds.like_me_count_txt);
            if (countText != null) {
                countText.setVisibility(View.VISIBLE);
                countText = (TextView) findCachedView(ViewIds.like_me_count_txt);
                if (countText != null) {
                    countText.setText(String.valueOf(count));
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

    /**
     * onDestroyView calls this so that views from a destroyed layout are not returned once the
     * view is recreated.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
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
        // The bus registration is undone in onDestroy, not onDestroyView, so events can still
        // arrive while the fragment has no view.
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
        clearViewCache();
    }

    /**
     * Delivered on the main thread. Only the value 9 triggers a refresh, and other Integer events
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(Integer status) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        if (status.intValue() == 9) {
            refreshLikeList();
        }
    }

    /**
     * Forwards the hidden state to the page currently in the pager, found under the tag "f" + item
     * id, so LikeMeListFragment's hidden flag and exposure tracking follow this fragment. When it
     * is shown again on page 1, the badge is cleared without writing likeCount to PrefStore.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshLikeList();
        }
        if (((ViewPager2) findCachedView(ViewIds.chat_viewpager)) != null) {
            ViewPager2 chatPager = (ViewPager2) findCachedView(ViewIds.chat_viewpager);
            Intrinsics.checkExpressionValueIsNotNull(chatPager, "chat_viewpager");
            int currentItem = chatPager.getCurrentItem();
            StringBuilder sb = new StringBuilder();
            sb.append("f");
            ChatPageAdapter chatPageAdapter = this.mChatViewPageAdapter;
            if (chatPageAdapter != null) {
                sb.append(chatPageAdapter.getItemId(currentItem));
                Fragment findFragmentByTag = getChildFragmentManager().findFragmentByTag(sb.toString());
                if (findFragmentByTag != null) {
                    findFragmentByTag.onHiddenChanged(hidden);
                }
                if (currentItem == 1 && !hidden) {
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
        // The like list refresh is handed to ThreadUtils.post, not run inside onResume itself.
        ThreadUtils.post(new Runnable() {
            @Override
            public final void run() {
                refreshLikeList();
            }
        });
    }
}
