/*
 * Keeps one in-memory list of users fetched from the like-me endpoint plus a current position in
 * it. loadChannelList decides from saved preferences, the user's VIP state and a first-load flag
 * whether to fetch. On success it stores the list, shuffles sort positions for non-VIP users and
 * sets the current index, posting event codes 2 and 9 through EventBusHelper.
 */
package com.drarivel.chat.network;

import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.SimpleUser;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.BaseCherryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChannelListManager {
    private static final ChannelListManager INSTANCE = new ChannelListManager();

    /**
     * Null until the first successful non-empty load; callers get the live list itself.
     */
    private List<SimpleUser> channelList;
    private boolean firstLoad = true;
    private int currentIndex = 0;

    private final Random random = new Random();
    private final ArrayList<Integer> idPool = new ArrayList<>();

    private ChannelListManager() {

    }

    public static ChannelListManager getInstance() {
        return INSTANCE;
    }

    /**
     * Refills the pool with 0 to 19 so one load hands out those positions without repeats.
     */
    private void resetIdPool() {
        idPool.clear();
        for (int i = 0; i < 20; i++) {
            idPool.add(i);
        }
    }

    public List<SimpleUser> getChannelList() {
        return channelList;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        EventBusHelper.postInteger(2);
    }

    public int getCurrentIndex() {
        // Clamps the negative index that loadChannelList sets when the stored count exceeds the
        // list size.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        return currentIndex;
    }

    public void loadChannelList() {
        // savedVipState is the VIP state saved at the last successful load.
        boolean savedVipState = PrefStore.getBoolean("cr_k_l_q_l_s", false);
        boolean isOpenChannel = PrefStore.getBoolean("cr_k_c_b_l", false) || UserSession.isOldVersion();
        boolean userIsVip = UserSession.isVipActive();
        // When VIP has lapsed, the flag is reset to false and the time is recorded. The local
        // savedVipState keeps the old value for the check below.
        if (savedVipState && !userIsVip) {
            PrefStore.putBoolean("cr_k_l_q_l_s", userIsVip);
            PrefStore.putLong("cr_k_bo_m_t_n", System.currentTimeMillis());
        }
        // The VIP-lapse bookkeeping above runs even when the channel is closed.
        if (!isOpenChannel) {
            return;
        }
        // 状态未变化时不重复请求
        if (!firstLoad) {
            if (savedVipState != userIsVip) {
            } else  {
                return;
            }
        }

        BaseCherryActivity.enqueueRequest(RetrofitClient.createService(UserApi.class).getLikeMeList(), new ResultCallback<List<SimpleUser>>() {
            @Override
            public void onSuccess(List<SimpleUser> value) {
                PrefStore.putBoolean("cr_k_l_q_l_s", UserSession.isVipActive());
                firstLoad = false;
                if (value != null && value.size() > 0) {
                    if (!UserSession.isVipActive()) {
                        int id = 0;
                        resetIdPool();
                        // The first 20 users get distinct positions 0 to 19 in random order; once
                        // the pool is empty, further users get random positions that may repeat.
                        for (SimpleUser bean : value) {
                            if (idPool.size() <= 0) {
                                id = random.nextInt(20);
                            } else {
                                int i = random.nextInt(idPool.size());
                                id = idPool.remove(i);
                            }
                            bean.sortIndex = id;
                        }
                    }
                    channelList = value;
                    int reportCount = PrefStore.getInt("cr_k_l_m_c", 0);
                    // Example: 10 users and a stored count of 3 give index 7; a stored count of 12
                    // gives -2, which getCurrentIndex reads as 0.
                    int startIndex = value.size() - reportCount;
                    setCurrentIndex(startIndex);
                    EventBusHelper.postInteger(9);
                }
            }

            // Errors leave firstLoad true and the list unchanged, so the next call requests again.
            @Override
            public void onError(Throwable th) {

            }
        });
    }

}
