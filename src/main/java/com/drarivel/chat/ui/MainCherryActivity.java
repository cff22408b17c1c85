package com.drarivel.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.drarivel.chat.binding.MainActivityBinding;
import com.drarivel.chat.im.MessageSender;
import com.drarivel.chat.im.conversationlist.ChatTabFragment;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.model.ConversationInfo;
import com.drarivel.chat.network.ChannelListManager;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.ui.baby.BabyTabFragment;
import com.drarivel.chat.ui.feed.FeedFragment;
import com.drarivel.chat.ui.login.LoginCherryActivity;
import com.drarivel.chat.ui.my.MyFragment;
import com.drarivel.chat.vip.VipManager;
import com.drarivel.video.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.rong.imlib.RongIMClient;

/**
 * The main screen: four tabs (babies, feed, messages, me) over one fragment host. A tab's fragment
 * is added the first time it is chosen and later only shown or hidden, so the fragments get
 * onHiddenChanged. This activity is also the scope of the shared VpViewModel of the feed.
 */
public class MainCherryActivity extends BaseCherryActivity implements View.OnClickListener {
    /** Extra naming the page that opened this screen; "ConversationActivity" opens the messages tab. */
    public static final String FROM_PAGE_KEY = "from_page";

    private static final String[] TAB_TAGS = {"tab_baby", "tab_feed", "tab_msg", "tab_my"};

    private MainActivityBinding binding;
    private UserViewModel userViewModel;
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = MainActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        findViewById(R.id.llayout_tab_baby).setOnClickListener(this);
        findViewById(R.id.llayout_tab_feed).setOnClickListener(this);
        findViewById(R.id.llayout_tab_msg).setOnClickListener(this);
        findViewById(R.id.llayout_tab_my).setOnClickListener(this);
        selectTab(isFromConversation(getIntent()) ? 2 : 0);

        userViewModel = new ViewModelProvider(this).get(UserViewModel.class);
        VipManager.prefetch(userViewModel, this);
        // EventBusHelper.post registers this screen for the Integer events below.
        EventBusHelper.register(this);
        // Starts the boost-me window of the baby list on the first main screen (kept afterwards).
        UserSession.recordBoostStartTime();
        if (!UserSession.isLoggedIn()) {
            // Reached from the splash after a sign-out: there is no user until the login screen
            // has one.
            LoginCherryActivity.start(this);
        } else {
            userViewModel.clearUserData();
            SayHiHelper.checkAndOpenSayHi(this);
        }
        refreshUnreadCount();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isFromConversation(intent)) {
            selectTab(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUnreadCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    private static boolean isFromConversation(Intent intent) {
        return intent != null && "ConversationActivity".equals(intent.getStringExtra(FROM_PAGE_KEY));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llayout_tab_baby) {
            selectTab(0);
        } else if (id == R.id.llayout_tab_feed) {
            selectTab(1);
        } else if (id == R.id.llayout_tab_msg) {
            selectTab(2);
        } else if (id == R.id.llayout_tab_my) {
            selectTab(3);
        }
    }

    private Fragment createTab(int index) {
        switch (index) {
            case 0:
                return new BabyTabFragment();
            case 1:
                return new FeedFragment();
            case 2:
                return new ChatTabFragment();
            default:
                return new MyFragment();
        }
    }

    /**
     * Shows the chosen tab's fragment (adding it on first use) and hides the others.
     */
    private void selectTab(int index) {
        if (index == currentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == index) {
                if (fragment == null) {
                    transaction.add(R.id.flyout_container, createTab(i), TAB_TAGS[i]);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        currentTab = index;
        binding.imvTabBaby.setSelected(index == 0);
        binding.tvTabBaby.setSelected(index == 0);
        binding.imvTabFeed.setSelected(index == 1);
        binding.tvTabFeed.setSelected(index == 1);
        binding.imvTabMsg.setSelected(index == 2);
        binding.tvTabMsg.setSelected(index == 2);
        binding.imvTabMy.setSelected(index == 3);
        binding.tvTabMy.setSelected(index == 3);
    }

    /**
     * The messages tab badge: unread messages (the local store, plus RongCloud's when the user has
     * a token, as the conversation list counts them) and the new likes counted by
     * ChannelListManager.
     */
    private void refreshUnreadCount() {
        int local = 0;
        for (ConversationInfo conversation : MessageSender.getLocalConversations()) {
            local += conversation.getUnreadCount();
        }
        final int localUnread = local;
        if (!UserSession.hasRongCloudToken()) {
            showUnreadCount(localUnread);
            return;
        }
        RongIMClient.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                showUnreadCount(localUnread + (count == null ? 0 : count));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                showUnreadCount(localUnread);
            }
        });
    }

    private void showUnreadCount(int unread) {
        if (isFinishing()) {
            return;
        }
        int total = unread + ChannelListManager.getInstance().getCurrentIndex();
        binding.messageTotalCountTxt.setText(String.valueOf(total));
        binding.messageTotalCountTxt.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 2: unread messages or likes changed; 3: a user has just logged in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer event) {
        if (event == 2) {
            refreshUnreadCount();
        } else if (event == 3) {
            userViewModel.clearUserData();
            refreshUnreadCount();
        }
    }
}
