/*
 * Keeps the logged-in user and per-device settings in the preference store inherited from
 * PrefStore, with every member static. The current UserInfo is cached in a static field and
 * mirrored as JSON under one key. getCurrentUser reloads it lazily, and the token, id and role
 * helpers all read through it. loginUser and logout drive the session. logout snapshots
 * credentials for ordinary accounts, then clears the stored user, VIP expiry, balance and boost
 * time, disconnects RongCloud and stops the heartbeat. The remaining methods store the order time
 * window, the VIP expiry and one-shot flags such as first run and guide shown.
 */
package com.drarivel.chat.network.info;

import android.text.TextUtils;
import android.util.Base64;

import com.drarivel.chat.config.DisplayConfig;
import com.drarivel.chat.vip.VipManager;
import com.drarivel.chat.network.PeriodicManager;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.ui.UserBalanceManager;
import com.drarivel.chat.utils.JsonUtils;
import com.drarivel.chat.utils.Logger;
import com.drarivel.chat.utils.TimeUtils;
import com.drarivel.chat.utils.VersionPrefs;

import io.rong.imlib.RongIMClient;

import java.util.Date;

/**
 * 用户状态
 */
public class UserSession extends PrefStore {

    /**
     * Key for the Base64 copy of the user id written by logout; the password copy uses the next
     * key.
     */
    private static final String KEY_BASE64_ID_ENCODE = "cr_k_s_u_id";
    private static final String KEY_BASE64_PWD_ENCODE = "cr_k_s_u_p";
    private static final String KEY_ORDER_TIME_START_HOUR = "MEET_KEY_ORDER_TIME_START_HOUR";
    private static final String KEY_ORDER_TIME_START_MINUTE = "MEET_KEY_ORDER_TIME_START_MINUTE";
    private static final String KEY_ORDER_TIME_END_HOUR = "MEET_KEY_ORDER_TIME_END_HOUR";
    private static final String KEY_ORDER_TIME_END_MINUTE = "MEET_KEY_ORDER_TIME_END_MINUTE";
    /**
     * Holds the JSON of the current user; an empty string means no user is stored.
     */
    private static final String KEY_USER_BEAN = "meet_key_user_bean";
    /**
     * This key stores a VIP expiry time as a long, with -1 meaning none.
     */
    private static final String KEY_IS_VIP = "MEET_KEY_USER_IS_VIP";
    private static final String KEY_BOOST_NATURAL_TIME = "cr_k_bo_m_t_n";
    private static final String KEY_MESSAGE_GUIDE = "meet_key_show_guide";
    private static final String KEY_FIRST_RUN = "cr_knur";
    private static final String KEY_SET_TIME_DURATION = "meet_key_set_time_duration";
    private static final String KEY_EXIT_TIME = "meet_key_exit_time";

    public static void markGuideShown() {
        putBoolean(KEY_MESSAGE_GUIDE, true);
    }

    /**
     * In-memory cache of the stored user. Null means it is not yet loaded or the user is logged
     * out, and getCurrentUser refills it from preferences.
     */
    private static UserInfo currentUser;

    public static void logout() {
        UserInfo user = getCurrentUser();

        //保存用户名密码
        if (user != null && !isBaby() && !hasThirdPartyId()) {
            String userId = user.getUserId();
            String pwd = user.getPassword();
            putString(KEY_BASE64_ID_ENCODE,new String(Base64.encode(userId.getBytes(),Base64.DEFAULT)));
            putString(KEY_BASE64_PWD_ENCODE,new String(Base64.encode(pwd.getBytes(),Base64.DEFAULT)));
        }
        // Passing null stores an empty JSON string and clears the cache, so isLoggedIn turns
        // false.
        loginUser(null);
        // -1 is the sentinel that isVipActive treats as not VIP.
        setVipExpiry(-1);
        // 清除余额
        setBalance(0);
        UserBalanceManager.getInstance().updateCoins(0L);
        // Resetting to 0 lets recordBoostStartTime write a fresh start time, and makes
        // shouldShowBoostMe see a huge interval.
        putLong(KEY_BOOST_NATURAL_TIME, 0L);
        // 清除融云连接和缓存
        RongIMClient.getInstance().disconnect();
        RongIMClient.getInstance().logout();

        PeriodicManager.getInstance().cancelHeartbeat();
    }

    /**
     * 设置订单结束分钟
     */
    public static void setOrderTimeEndMinute(int minute) {
        putInt(KEY_ORDER_TIME_END_MINUTE, minute);
    }

    /**
     * 保存用户信息
     *  @param userInfo 用户
     *
     */
    private static void saveUser(UserInfo userInfo) {
        // The cache is replaced first, so even a null user is visible to getCurrentUser
        // immediately.
        currentUser = userInfo;
        String json = "";
        if (userInfo != null) {
            // sex is always recomputed here: 1 for BABY or FAKE users, 0 otherwise.
            currentUser.sex = (userInfo.isBabyOrFake() ? 1 : 0);
            json = JsonUtils.toJson(currentUser);
        }
        // Null input writes an empty string, which getCurrentUser reads back as no user.
        putString(KEY_USER_BEAN, json);
    }

    /**
     * When duplicate is false, the incoming user takes the auth key and RongCloud token of the
     * stored user, covering responses that omit them. Those getters must run before saveUser swaps
     * the cache. When duplicate is true, the object is saved as given.
     */
    public static void saveUserKeepingTokens(UserInfo userInfo, boolean duplicate) {
        if (!duplicate && userInfo != null) {
            userInfo.setAuthKey(getAuthKey());
            userInfo.setRongCloudTk(getRongCloudToken());
        }
        saveUser(userInfo);
    }

    /**
     * 设置时间段
     */
    public static void setTimeDurationEnabled(boolean flag) {
        putBoolean(KEY_SET_TIME_DURATION, flag);
    }

    /**
     * 设置订单结束小时
     */
    public static void setOrderTimeEndHour(int hour) {
        putInt(KEY_ORDER_TIME_END_HOUR, hour);
    }

    public static void loginUser(UserInfo userInfo) {
        // Passes true, so tokens come from userInfo itself rather than from the previous session.
        // VipManager.refresh runs only after the new user is in place.
        saveUserKeepingTokens(userInfo, true);
        VipManager.getInstance().refresh();
    }

    /**
     * 订单开始小时，分钟
     */
    public static void setOrderTimeStartHour(int hour) {
        putInt(KEY_ORDER_TIME_START_HOUR, hour);
    }

    /**
     * 设置账号余额
     *
     * @param balance 余额
     */
    public static void setBalance(long balance) {
        putLong("k_balance", balance);
    }

    public static String getAuthKey() {
        UserInfo userInfo = getCurrentUser();
        // Returns "" rather than null when there is no user or no key, so callers can test the
        // result with TextUtils.isEmpty.
        String authKey = userInfo != null ? userInfo.getAuthKey() : null;
        return authKey == null ? "" : authKey;
    }


    public static void setOrderTimeStartMinute(int minute) {
        putInt(KEY_ORDER_TIME_START_MINUTE, minute);
    }

    /**
     * 设置退出时间
     *
     * @param time long
     */
    public static void setExitTime(long time) {
        putLong(KEY_EXIT_TIME, time);
    }

    /**
     * 获取余额
     */
    public static long getBalance() {
        return getLong("k_balance", 0L);
    }

    public static long getVipExpiry() {
        // Defaults to -1, the no-VIP sentinel.
        return getLong(KEY_IS_VIP, -1L);
    }

    public static void setVipExpiry(long expiry) {
        putLong(KEY_IS_VIP, expiry);
    }

    public static long getExitTime() {
        return getLong(KEY_EXIT_TIME, -1L);
    }

    public static boolean isTimeDurationEnabled() {
        return getBoolean(KEY_SET_TIME_DURATION, false);
    }


    public static boolean isGuideShown() {
        return getBoolean(KEY_MESSAGE_GUIDE, false);
    }

    public static boolean isVipActive() {
        long expiry = getVipExpiry();
        // -1 short-circuits to false. Any other value counts as active only while
        // TimeUtils.isAfterNow accepts it.
        return expiry != -1 ? TimeUtils.isAfterNow(expiry) : false;
    }

    public static int getOrderTimeEndHour() {
        // The defaults make the window 21:00 to 08:00, which crosses midnight and takes the
        // wrapping branch of isOutsideOrderTime.
        return getInt(KEY_ORDER_TIME_END_HOUR, 8);
    }

    public static int getOrderTimeEndMinute() {
        return getInt(KEY_ORDER_TIME_END_MINUTE, 0);
    }

    public static int getOrderTimeStartHour() {
        return getInt(KEY_ORDER_TIME_START_HOUR, 21);
    }

    public static int getOrderTimeStartMinute() {
        return getInt(KEY_ORDER_TIME_START_MINUTE, 0);
    }

    public static String getRongCloudToken() {
        UserInfo userInfo = getCurrentUser();
        String token = userInfo != null ? userInfo.getRongCloudTk() : null;
        return token == null ? "" : token;
    }


    public static UserInfo getCurrentUser() {
        // Returns the cache when it is set; otherwise parses the stored JSON and caches the
        // result.
        if (currentUser != null) {
            return currentUser;
        }
        String json = getString(KEY_USER_BEAN, "");
        // Empty JSON yields null without caching, so a later save is picked up on the next call.
        return TextUtils.isEmpty(json) ? null : (currentUser = JsonUtils.fromJson(json, UserInfo.class));
    }

    public static String getUserId() {
        UserInfo userInfo = getCurrentUser();
        String userId = userInfo != null ? userInfo.getUserId() : null;
        return userId == null ? "" : userId;
    }

    public static boolean hasRongCloudToken() {
        String token = getRongCloudToken();
        return !TextUtils.isEmpty(token);
    }

    /**
     * 记录热身起始时间
     */
    public static void recordBoostStartTime() {
        long boostTime = getLong(KEY_BOOST_NATURAL_TIME, 0L);
        // Only the first call after a reset records the time. Later calls keep the original start
        // until logout writes 0 again.
        if (boostTime <= 0) {
            putLong(KEY_BOOST_NATURAL_TIME, System.currentTimeMillis());
        }
    }

    /**
     * 判断当前用户类型是否为 Baby / Fake
     *
     * @return true:是Baby或Fake
     */
    public static boolean isBaby() {
        UserInfo userInfo = getCurrentUser();
        return userInfo != null && userInfo.isBabyOrFake();
    }

    public static boolean hasThirdPartyId() {
        UserInfo user = getCurrentUser();
        // A non-empty Facebook id or a non-empty Google id is enough to count as a third-party
        // link.
        return user != null && (!TextUtils.isEmpty(user.getFacebook()) || !TextUtils.isEmpty(user.getGoogle()));
    }

    /**
     * 判断是否展示热身
     *  @return true: 会员有效，或当前时间 - 上一次热身的时间 > 全局配置时间（小时）
     */
    public static boolean shouldShowBoostMe() {

        long boostMeLastTime = getLong(KEY_BOOST_NATURAL_TIME, 0L);
        // With no recorded time, the stored 0 makes the interval equal to the full current epoch
        // millis, so the check passes.
        long boostMeInterval = System.currentTimeMillis()- boostMeLastTime;

        int boostMeShowTime = DisplayConfig.getInstance().boostMeShowTime;
        Logger.logDebug("cr_LOG", "-- boostMeShowTime = " + boostMeShowTime+", interval:"+boostMeInterval);
        // Hours are converted to milliseconds: a boostMeShowTime of 24 gives 86,400,000, so the
        // boost shows again after a day. While VIP is active it shows at any time.
        return UserSession.isVipActive() || (boostMeInterval > (boostMeShowTime * 60 * 60 * 1000));
    }

    /**
     * 是否已登录
     *
     * @return 是否已登录
     */
    public static boolean isLoggedIn() {
        // Requires both a stored user and a non-empty auth key; a user saved without a key counts
        // as logged out.
        return getCurrentUser() != null && !TextUtils.isEmpty(getAuthKey());
    }


    /**
     * 是否首次运行(不含该标记时为首次)
     */
    public static boolean isFirstRun() {
        int firstRunFlag = getInt(KEY_FIRST_RUN, 0);//只要写出去就不是第一次安装
        // The flag is written on every call, so only the very first call on an install returns
        // true. A second call in the same run already returns false.
        putInt(KEY_FIRST_RUN, 1);
        return firstRunFlag == 0;
    }

    public static boolean isOldVersion() {
        long savedVersionCode = VersionPrefs.getSavedVersionCode();
        return savedVersionCode < 1068L;
    }

    /**
     * 计算当前时间是否在所设定时间段之外（未开启时间段时为 true）
     *
     * @return
     */
    public static boolean isOutsideOrderTime() {
        // With the time window disabled, the result stays true.
        boolean outsideOrderTime = true;
        if (isTimeDurationEnabled()) {
            int startHour = getOrderTimeStartHour();
            int startMinute = getOrderTimeStartMinute();
            int endHour = getOrderTimeEndHour();
            int endMinute = getOrderTimeEndMinute();
            // 获取当前小时分钟
            int currentHour = TimeUtils.getHour(new Date());
            int currentMinute = TimeUtils.getMinute(new Date());

            // Same-day window, e.g. 09:00 to 17:00: at 08:59 or 17:00 the result is true, and at
            // 12:00 it is false. The exact start, 09:00, also counts as outside. Equal start and
            // end hours also take this branch.
            if (endHour >= startHour) {
                boolean earlierThanStart = currentHour < startHour || currentHour == startHour && currentMinute <= startMinute;
                boolean laterThanEnd = currentHour > endHour || currentHour == endHour && currentMinute >= endMinute;
                outsideOrderTime = earlierThanStart || laterThanEnd;
            } else {
                boolean afterStart = currentHour > startHour || currentHour == startHour && currentMinute >= startMinute;
                boolean beforeEnd = currentHour < endHour || currentHour == endHour && currentMinute <= endMinute;
                outsideOrderTime = !(afterStart || beforeEnd);
            }
        }
        return outsideOrderTime;
    }
}
