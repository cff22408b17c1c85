/*
 * Shows the recent-conversation list and keeps it in step with the IM client and a user status
 * lookup. With a Rong token, conversations come from RongIMClient, are merged with MessageSender's
 * local list and sorted; without one, the local list is used alone. Either way they reach
 * replaceConversations, which fills conversations, copies it into displayedConversations for the
 * adapter, and then fetches statuses. EventBus integers trigger a reload (1) or a status refresh
 * (5), and a reload that arrives while the fragment is hidden waits in needsReload until the
 * fragment is shown or resumed. A long press opens a dialog to pin or delete a conversation.
 */
package com.drarivel.chat.im.conversationlist;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.ViewIds;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.greendao.RongUserRepository;
import com.drarivel.chat.im.ConversationCherryActivity;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.adapter.ConversationListAdapter;
import com.drarivel.chat.im.events.CustomDialog;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.events.ItemListUtils;
import com.drarivel.chat.im.model.ChatConversation;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.im.model.ConversationItem;
import com.drarivel.chat.im.model.ConversationWrapper;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.UserBrief;
import com.drarivel.chat.ui.BaseCherryFragment;
import com.drarivel.chat.ui.baby.BabyInfoCherryActivity;
import com.drarivel.video.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/* 「最近会话」列表：加载融云/本地会话、置顶排序、长按菜单、同步用户状态、点击跳转聊天。 */
public final class ConversationListFragment extends BaseCherryFragment {

    /**
     * Set only from onHiddenChanged, so it follows the hidden state rather than onPause; while it
     * is true, reloads are deferred.
     */
    private boolean paused;
    /**
     * Gates trackPageView, so a page view is reported only while the fragment is visible.
     */
    private boolean hidden;
    /**
     * Full list after merging and sorting; statuses are written onto these items, and
     * syncDisplayList copies it into displayedConversations.
     */
    private final List<ConversationItem> conversations = new ArrayList<ConversationItem>();
    /**
     * The list handed to the adapter; it is only cleared and refilled in place, never reassigned,
     * and its size decides whether the empty view shows.
     */
    private final List<ConversationItem> displayedConversations = new ArrayList<ConversationItem>();
    private ConversationListAdapter adapter;
    /**
     * Status map from the last status response that carried a result; it is reapplied to the items
     * on every replace and every status response.
     */
    private Map<String, String> userStatus = new HashMap<String, String>();

    /**
     * Starts true, so the first loadIfNeeded from onResume loads even though onActivityCreated has
     * already loaded once; onEvent sets it again when a reload has to wait.
     */
    private boolean needsReload = true;

    /**
     * Lazily created cache of views keyed by resource id, filled by getCachedView and emptied in
     * onDestroyView so views from a destroyed layout are not reused.
     */
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fgmt_chat, container, false);
    }

    /**
     * Builds the long-press dialog for one item, with a pin/unpin label set by TopLabelBinder and
     * a delete action handled by DeleteClickListener; it throws NullPointerException when there is
     * no host activity.
     */
    private void showItemMenu(final ConversationItem item) {
        final ConversationInfo conversation = item.getConversation();
        CustomDialog.Builder builder = CustomDialog.builder();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new NullPointerException();
        }
        builder.setContext(activity);
        builder.setLayoutRes(R.layout.im_lick_long_item_dialog);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.setDimAmount(0.45f);
        builder.setGravity(Gravity.CENTER);

        builder.setContentCallback(R.id.dialog_top, new TopLabelBinder(conversation));
        builder.setClickListener(R.id.dialog_top, new CustomDialog.ClickListener() {
            @Override
            public final void onClick(View view, final CustomDialog.DialogImpl dialog) {
                // The local store is toggled first in every case; the list reloads right away only
                // for ChatConversation instances, while on the Rong path the reload and dismiss
                // wait for the client's success callback.
                MessageSender.setConversationTop(conversation.getTargetId(), !conversation.isTop());
                if (conversation instanceof ChatConversation) {
                    loadConversations();
                    dialog.dismiss();
                }
                if (UserSession.hasRongCloudToken()) {
                    RongIMClient.getInstance().setConversationToTop(conversation.getConversationType(), conversation.getTargetId(), !conversation.isTop(), new RongIMClient.ResultCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            loadConversations();
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // On failure only a toast is shown and the dialog stays open.
                            Toast.makeText(getActivity(), R.string.movetop_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        builder.setClickListener(R.id.dialog_delete, new DeleteClickListener(this, conversation, item));

        builder.build().show();
    }

    /** 从列表移除会话并刷新 UI。 */
    final void removeConversation(final ConversationItem conversation, final CustomDialog.DialogImpl dialog) {
        // Removed from the full list too, so that a status sync does not copy it back.
        conversations.remove(conversation);
        displayedConversations.remove(conversation);
        adapter.notifyDataSetChanged();
        updateEmptyView();
        // Called only after the delete has gone through, so the dialog closes once the item is
        // gone.
        dialog.dismiss();
        // Posts the integer 2 on the bus; onEvent in this class acts only on 1 and 5.
        EventBusHelper.postInteger(2);
    }

    /**将旧数据清空后，替换原数据为新数据*/
    private final void replaceConversations(List<? extends ConversationInfo> newConversations) {
        // An empty list replaces the shown one too, so the empty view comes back.
        if (newConversations != null) {
            this.conversations.clear();
            // Each conversation is wrapped into an item and given the last known status, so items
            // show a status even before the new lookup returns.
            List<ConversationItem> items = ItemListUtils.wrapItems((List<ConversationInfo>) newConversations);
            List<ConversationItem> target = this.conversations;
            ItemListUtils.applyStatusMap(items, this.userStatus);
            target.addAll(items);

            // Order matters: the display list is refilled before the empty view reads its size,
            // and the status fetch comes last because it reads conversations.
            this.syncDisplayList();
            this.updateEmptyView();
            this.fetchUserStatus();
        }
    }

    /**
     * With a Rong token the load is asynchronous and results arrive through
     * ConversationListCallback; without one the local list is applied at once, so the adapter must
     * exist before the first call.
     */
    private final void loadConversations() {
        if (UserSession.hasRongCloudToken()) {
            RongIMClient.getInstance().getConversationList((RongIMClient.ResultCallback) (new ConversationListCallback(this)));
        } else {
            List<ConversationInfo> localConversationList = MessageSender.getLocalConversations();
            this.replaceConversations(localConversationList);
        }
    }

    /**
     * Must run after setupRecyclerView, since adapter is null until then; taps are routed by the
     * clicked view's id, and any id other than the two handled ones does nothing.
     */
    private final void bindAdapterListeners() {
        adapter.setOnItemClickListener(new ConversationListAdapter.OnItemClickListener() {
            @Override
            public void onItemLongClick(View v, ConversationItem data) {
                showItemMenu(data);
            }

            @Override
            public void onItemClick(View v, ConversationItem data) {
                switch (v.getId()) {
                    case R.id.chat_item_header_click:
                        // Builds a minimal user from the target id and the status last written
                        // onto the item, then opens the profile screen.
                        UserBrief chatUser = new UserBrief();
                        chatUser.userId = data.getConversation().getTargetId();
                        chatUser.status = data.getStatus();
                        BabyInfoCherryActivity.start(getActivity(), chatUser, "cr_chat_fragment");
                        break;
                    case R.id.chat_item_view:
                        // Starts a user lookup whose result is ignored and does not wait for it
                        // before opening the chat.
                        RongUserRepository.loadRongUser(data.getConversation().getTargetId(), false, new EmptyGreenDaoCallback());
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            throw new NullPointerException();
                        }
                        // 第四个参数使用默认值
                        ConversationCherryActivity.launch(activity, data.getConversation(), "cr_chat_fragment");
                        break;
                }
            }
        });
    }

    /**
     * Does nothing when the list is empty; otherwise sends the joined ids of all conversations to
     * the status endpoint, and a failure leaves the current statuses in place.
     */
    private final void fetchUserStatus() {
        if (conversations.size() <= 0) {
            return;
        }
        String childrenStr = ItemListUtils.joinItemIds(conversations);

        UserApi api = RetrofitClient.createService(UserApi.class);
        api.getStatusList(childrenStr).enqueue(new Callback<GenericResponse<HashMap<String, String>>>() {
            @Override
            public void onResponse(Call<GenericResponse<HashMap<String, String>>> call, Response<GenericResponse<HashMap<String, String>>> response) {
                GenericResponse<HashMap<String, String>> body = response.body();
                // An answer without a body changes nothing.
                if (body == null) {
                    return;
                }

                // A response with a result replaces userStatus; a response without one reapplies
                // the previous map below.
                if (body.result != null) {
                    ConversationListFragment fragment = ConversationListFragment.this;
                    body = response.body();
                    if (body == null) {
                        throw new NullPointerException();
                    }

                    HashMap<String, String> statusMap = body.result;
                    if (statusMap == null) {
                        throw new NullPointerException();
                    }

                    fragment.userStatus = statusMap;
                }
                // Items are re-added in the same order, then copied into the display list so the
                // adapter redraws them with the new statuses.
                List<ConversationItem> tmpList = new ArrayList<>();
                List<ConversationItem> items = conversations;

                ItemListUtils.applyStatusMap(items, userStatus);
                tmpList.addAll(items);
                conversations.clear();
                conversations.addAll(tmpList);
                syncDisplayList();
            }

            @Override
            public void onFailure(Call<GenericResponse<HashMap<String, String>>> call, Throwable t) {
            }
        });
    }

    private final void setupRecyclerView() {
        // Registration happens here, while unregistration happens in onDestroy rather than
        // onDestroyView.
        EventBusHelper.register(this);
        FragmentActivity activity = getActivity();

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        RecyclerView recyclerView = (RecyclerView) getCachedView(ViewIds.conversation_list_rc);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        List<ConversationItem> items = displayedConversations;
        Context context = this.requireContext();

        // The adapter is given displayedConversations itself, so refills done by syncDisplayList
        // appear after notifyDataSetChanged.
        this.adapter = new ConversationListAdapter(items, context);
        recyclerView = (RecyclerView) this.getCachedView(ViewIds.conversation_list_rc);
        recyclerView.setAdapter(this.adapter);
        this.updateEmptyView();
        recyclerView = (RecyclerView) this.getCachedView(ViewIds.conversation_list_rc);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
    }

    /**
     * Copies the full list into the display list; adapter must already be set, or the notify call
     * throws NullPointerException.
     */
    private final void syncDisplayList() {
        this.displayedConversations.clear();
        this.displayedConversations.addAll(this.conversations);
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads only when a reload is pending and the fragment is not hidden; the flag is cleared
     * first, so a second call does not load again.
     */
    private final void loadIfNeeded() {
        if (this.needsReload && !this.paused) {
            this.needsReload = false;
            this.loadConversations();
        }
    }

    private final void trackPageView() {
        if (!this.hidden) {
            EventTracker.reportPageShow("message_p");
        }
    }

    /**
     * Returns early when isUnavailable() is true; otherwise 0 displayed items gives VISIBLE and 3
     * gives GONE.
     */
    private final void updateEmptyView() {
        if (isUnavailable()) {
            return;
        } else {
            TextView emptyView = (TextView) this.getCachedView(ViewIds.chat_empty_view);
            if (emptyView != null) {
                emptyView.setVisibility(this.displayedConversations.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Checks the cache first and falls back to findViewById on the root view; returns null before
     * the view exists or after it is destroyed, and a null lookup is stored but counts as a miss
     * next time.
     */
    public View getCachedView(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(resId));
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(resId);
            this.viewCache.put(Integer.valueOf(resId), view);
        }

        return view;
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupRecyclerView runs first so the adapter exists when a local load reaches
        // syncDisplayList; listeners are then bound on that adapter.
        setupRecyclerView();
        loadConversations();
        bindAdapterListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(Integer status) {
        if (status.intValue() == 1) {
            if (!this.paused && this.isResumed()) {
                this.needsReload = false;
                loadConversations();
            } else {
                this.needsReload = true;
            }
        } else if (status.intValue() == 5) {
            this.fetchUserStatus();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // paused follows hidden, so a reload requested while hidden waits until the fragment is
        // shown again.
        this.paused = hidden;
        if (!hidden) {
            this.trackPageView();
            this.loadIfNeeded();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.hidden) {
            this.trackPageView();
        }

        // Called even when hidden, but loadIfNeeded skips the load while paused is true.
        this.loadIfNeeded();
    }

    static {
        new Companion();
    }

    /**
     * Receives the Rong conversation list, merges it with the local list and hands the sorted
     * result to the fragment; the fragment is held weakly, so a result arriving after it is
     * collected is dropped, and errors leave the list unchanged.
     */
    static final class ConversationListCallback extends RongIMClient.ResultCallback<List<? extends Conversation>> {
        private final WeakReference<ConversationListFragment> chatFragmentRef;

        public ConversationListCallback(ConversationListFragment chatFragment) {
            super();
            this.chatFragmentRef = new WeakReference<>(chatFragment);
        }

        @Override
        public void onError(RongIMClient.ErrorCode errorCode) {
        }

        @Override
        public void onSuccess(List<? extends Conversation> data) {
            Iterable<? extends Conversation> dataIn = data;
            List dataList = new ArrayList();
            boolean needSort = false;
            Iterator iterator;
            if (dataIn != null) {
                for (iterator = dataIn.iterator(); iterator.hasNext(); ) {
                    Conversation conversation = (Conversation) iterator.next();
                    dataList.add(new ConversationWrapper(conversation));
                }
            }

            List<ConversationInfo> localList = MessageSender.getLocalConversations();

            // With remote results, each local conversation is matched by equals against the
            // wrapped remote ones; with none, or a null list, the local list is used as it is.
            if (dataList.size() > 0) {
                iterator = localList.iterator();

                // 合并本地会话：累加未读数、沿用置顶状态，远端没有的本地会话追加到末尾
                while (iterator.hasNext()) {
                    ConversationInfo local = (ConversationInfo) iterator.next();
                    int position = dataList.indexOf(local);
                    if (position >= 0) {
                        ConversationInfo remoteConversation = (ConversationInfo) dataList.get(position);
                        if (local.getUnreadCount() > 0) {
                            // Unread counts add up, so remote 3 plus local 2 gives 5; a local
                            // count of 0 leaves the remote count as it is.
                            remoteConversation.setUnreadCount(((ConversationInfo) dataList.get(position)).getUnreadCount() + local.getUnreadCount());
                        }
                        // The pin state always follows the local copy, and the local latest
                        // message is used only when the remote one is missing.
                        remoteConversation.setTop(local.isTop());
                        if (remoteConversation.getLatestMessage() == null) {
                            remoteConversation.setLatestMessage(local.getLatestMessage());
                        }
                    } else {
                        needSort = true;
                        dataList.add(local);
                    }
                }
            } else {
                dataList = localList;
            }

            // Time sorting happens only when a local-only conversation was appended at the end;
            // otherwise the received order is kept.
            if (needSort) {
                Collections.sort(dataList, RecentTimeComparator.instance);
            }

            // Collections.sort is stable, so pinned conversations move to the front while each
            // group keeps its earlier order, for example newest first after the time sort.
            Collections.sort(dataList, TopFirstComparator.instance);
            ConversationListFragment chatFragment = this.chatFragmentRef.get();
            if (chatFragment != null) {
                chatFragment.replaceConversations(dataList);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
