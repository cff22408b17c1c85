package com.drarivel.chat.im;

import android.os.Handler;
import android.os.HandlerThread;

import com.drarivel.chat.config.ConfigLoader;
import com.drarivel.chat.config.SeduceConfig;
import com.drarivel.chat.im.events.EventBusHelper;
import com.drarivel.chat.im.manager.NotifyMgr;
import com.drarivel.chat.im.message.CustomMessage;
import com.drarivel.chat.im.message.IMVideoMessage;
import com.drarivel.chat.im.message.IMVoiceMessage;
import com.drarivel.chat.im.message.ImCustomMessage;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.im.model.MessageType;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.api.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.BabyMessages;
import com.drarivel.chat.network.model.FreeVideoInfo;
import com.drarivel.chat.network.model.VideoChatConfig;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.ActivityStack;
import com.drarivel.chat.utils.CommonConfigUtil;
import com.drarivel.chat.utils.JsonUtils;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.chat.utils.MediaDurationUtils;
import com.drarivel.chat.utils.VersionPrefs;
import com.drarivel.chat.vip.VipManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Schedules local seduce messages and free video prompts.
 */
public final class SeduceManager {

    private static int dailyCount;
    private static int dailyLimit;

    public static Handler handler;
    public static HandlerThread handlerThread;
    private static boolean running;

    private static final ActivityStack.StatusChangeListener statusListener = SeduceStatusListener.INSTANCE;

    public static final SeduceScheduler Companion = new SeduceScheduler();

    public static final class SeduceScheduler {

        private SeduceScheduler() {
        }

        /**
         * Loads the cloud config, which holds the scheduler's numbers (SeduceConfig); until it
         * answers, the ones held stand.
         */
        public final void init() {
            ConfigLoader.load();
        }

        public final void start() {
            if (!UserSession.isLoggedIn() || UserSession.isBaby()) {
                return;
            }
            setDailyCount(0);
            setDailyLimit(0);
            setHandlerThread(new HandlerThread("seduceWork"));
            getHandlerThread().start();
            setHandler(new Handler(getHandlerThread().getLooper()));
            ActivityStack.addStatusChangeListener(statusListener);
            scheduleNextSeduce();
            triggerFreeVideo();
        }

        public final void requestSeduceMessage(final boolean vip) {
            SeduceConfig instance = SeduceConfig.instance.get();
            int msgCount = PrefStore.getInt("seduce_msg_count", 0);
            int msgLimit = vip ? instance.getVipMaxCount() : instance.getNormalMaxCount();
            if (msgCount > msgLimit) {
                return;
            }
            if (getDailyCount() >= getDailyLimit()) {
                return;
            }
            int retryRange = instance.getRetryMaxMinutes() - instance.getRetryMinMinutes() + 1;
            int retryMinutes = instance.getRetryMinMinutes() + new Random().nextInt(retryRange);
            RetrofitClient.createService(UserApi.class)
                    .getMessage("", String.valueOf(VersionPrefs.getSavedVersionCode()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SeduceMsgCallback(msgCount, vip, retryMinutes));
        }

        private final void triggerFreeVideo() {
            String json = PrefStore.getString("cr_k_free_video_" + UserSession.getUserId(), "");
            if (json.length() > 0) {
                scheduleFreeVideos();
                return;
            }
            if (running) {
                return;
            }
            running = true;
            RetrofitClient.createService(UserApi.class)
                    .getFcvList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FreeVideoTriggerCallback());
        }

        private final void scheduleFreeVideos() {
            String key = "cr_k_free_video_" + UserSession.getUserId();
            String json = PrefStore.getString(key, "");
            if (json.length() > 0) {
                try {
                    List<FreeVideoInfo> freeVideoList = new com.google.gson.Gson().fromJson(json, new FreeVideoListTypeToken().getType());
                    int delaySeconds = 0;
                    int position = 0;
                    for (FreeVideoInfo info : freeVideoList) {
                        if (position == 0) {
                            delaySeconds = 60;
                        } else {
                            int interval = Integer.parseInt(info.interval);
                            int first = Integer.parseInt(freeVideoList.get(0).interval);
                            int diff = interval - first;
                            delaySeconds = diff + 60;
                        }
                        position++;
                        ThreadUtils.postDelayed(new FreeVideoTask(info), delaySeconds * 1000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public final void reset() {
            setDailyCount(0);
            setDailyLimit(0);
            if (handler != null) {
                getHandler().removeCallbacksAndMessages(null);
            }
            if (handlerThread != null) {
                getHandlerThread().quitSafely();
            }
            ActivityStack.removeStatusChangeListener(getStatusListener());
            ThreadUtils.getMainHandler().removeCallbacksAndMessages(null);
        }

        public final int getDailyCount() {
            return SeduceManager.getDailyCount();
        }

        public final void setDailyCount(int dailyCount) {
            SeduceManager.setDailyCount(dailyCount);
        }

        public final int getDailyLimit() {
            return SeduceManager.getDailyLimit();
        }

        public final void setDailyLimit(int dailyLimit) {
            SeduceManager.setDailyLimit(dailyLimit);
        }

        public final Handler getHandler() {
            return SeduceManager.getHandler();
        }

        public final void setHandler(Handler value) {
            SeduceManager.setHandler(value);
        }

        public final HandlerThread getHandlerThread() {
            return SeduceManager.getHandlerThread();
        }

        public final void setHandlerThread(HandlerThread value) {
            SeduceManager.setHandlerThread(value);
        }

        public final ActivityStack.StatusChangeListener getStatusListener() {
            return SeduceManager.getStatusListener();
        }

        public final boolean isEligible() {
            return UserSession.isVipActive() || UserSession.getBalance() >= 30;
        }

        public final void scheduleNextSeduce() {
            // wait until the current batch has been fully requested
            if (getDailyCount() < getDailyLimit()) {
                return;
            }
            Handler handler = getHandler();
            handler.removeCallbacksAndMessages(null);
            SeduceConfig config = SeduceConfig.instance.get();
            final boolean vip = isEligible();
            int msgCount = PrefStore.getInt("seduce_msg_count", 0);
            int msgLimit = vip ? config.getVipMaxCount() : config.getNormalMaxCount();
            if (msgCount > msgLimit) {
                return;
            }
            long lastMsgTime = PrefStore.getLong("lst_msg_time", 0L);
            long interval = config.getMinIntervalMinutes() * 60000L;
            if (System.currentTimeMillis() - lastMsgTime <= interval) {
                return;
            }
            setDailyCount(0);
            int min = 0;
            int max = 0;
            Random rand = null;
            if (vip) {
                boolean sameDay = isSameDay(lastMsgTime);
                if (sameDay) {
                    min = config.getVipSameDayMin();
                    rand = new Random();
                    max = config.getVipSameDayMax();
                } else {
                    min = config.getVipNewDayMin();
                    rand = new Random();
                    max = config.getVipNewDayMax();
                }
            } else {
                boolean sameDay = isSameDay(lastMsgTime);
                if (sameDay) {
                    min = config.getNormalSameDayMin();
                    rand = new Random();
                    max = config.getNormalSameDayMax();
                } else {
                    min = config.getNormalNewDayMin();
                    rand = new Random();
                    max = config.getNormalNewDayMax();
                }
            }
            int randomOffset = rand.nextInt(max - min + 1);
            setDailyLimit(min + randomOffset);
            int delayRange = config.getDelayMaxMinutes() - config.getDelayMinMinutes() + 1;
            int delayMinutes = config.getDelayMinMinutes() + new Random().nextInt(delayRange);
            long delayMillis = delayMinutes * 60000L;
            handler.postDelayed(new SeduceRetryTask(vip), delayMillis);
        }

        public final void sendSeduceWithConfigChance(long tuid) {
            sendSeduceByChance(tuid, SeduceConfig.instance.get().getChance());
        }

        public final void sendSeduceWithAltChance(long tuid) {
            sendSeduceByChance(tuid, SeduceConfig.instance.get().getAltChance());
        }

        public final void sendSeduceAlways(long tuid) {
            sendSeduceByChance(tuid, 100);
        }

        public final void sendSeduceByChance(final long tuid, int chance) {
            if (new Random().nextInt(100) >= chance) {
                return;
            }
            RetrofitClient.createService(UserApi.class)
                    .getMessage(String.valueOf(tuid), String.valueOf(VersionPrefs.getSavedVersionCode()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SeduceSendCallback());
        }

        public final void sendSeduceMessage(String babyUid, BabyMessages.BabyMessage msg) {
            int msgValue = msg.getType();

            MessageContent content = null;
            String extra = "";
            String payload = "";
            MessageType messageType = null;
            boolean notify = true;

            if (msgValue == SeduceType.TEXT.getValue()) {
                content = TextMessage.obtain(msg.getContent());
                TextMessage textMsg = (TextMessage) content;
                textMsg.setExtra(SeduceType.TEXT.getValue() + "");
                messageType = MessageType.SEDUCE_TEXT;
                payload = msg.getContent();
                notify = true;
            } else if (msgValue == SeduceType.AUDIO.getValue()) {
                IMVoiceMessage voice = new IMVoiceMessage();
                voice.url = msg.getContent();
                voice.duration = MediaDurationUtils.getVideoDuration(voice.url);
                extra = JsonUtils.toJson(voice);

                content = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, String.valueOf(SeduceType.AUDIO.getValue()), extra);
                messageType = MessageType.SEDUCE_AUDIO;
                payload = extra;
                notify = true;
            } else if (msgValue == SeduceType.VIDEO.getValue()) {
                IMVideoMessage video = new IMVideoMessage();
                video.setContent(msg.getContent());
                video.setImage(msg.getImage());
                extra = JsonUtils.toJson(video);

                content = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, String.valueOf(SeduceType.VIDEO.getValue()), extra);
                messageType = MessageType.SEDUCE_VIDEO;
                payload = extra;
                notify = true;
            } else if (msgValue == SeduceType.IMAGE.getValue()) {
                ImCustomMessage imgMsg = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, String.valueOf(SeduceType.IMAGE.getValue()), msg.getContent());
                extra = msg.getContent();
                messageType = MessageType.SEDUCE_IMAGE;
                payload = extra;
                notify = true;
                content = imgMsg;
            } else if (msgValue == SeduceType.CALL.getValue()) {
                VideoChatConfig callConfig = CommonConfigUtil.getCommonConfig();
                long balance = UserSession.getBalance();
                if (callConfig != null && balance >= callConfig.videoChatPrice) {
                    return;
                }
                if (VipManager.getInstance().isEnabled()) {
                    return;
                }
                ImCustomMessage callMsg = new ImCustomMessage(MessageConst.DOMAIN_SEDUCE, String.valueOf(SeduceType.CALL.getValue()), msg.getContent());
                extra = msg.getContent();
                messageType = MessageType.SEDUCE_CALL_CANCEL;
                payload = extra;
                notify = false;
                content = callMsg;
            }

            Message imMsg = Message.obtain(babyUid, Conversation.ConversationType.PRIVATE, content);
            imMsg.setSenderUserId(babyUid);
            imMsg.setMessageDirection(Message.MessageDirection.RECEIVE);
            imMsg.setReceivedStatus(new Message.ReceivedStatus(0));

            if (UserSession.hasRongCloudToken()) {
                RongIMClient.getInstance().insertIncomingMessage(
                        imMsg.getConversationType(),
                        imMsg.getTargetId(),
                        imMsg.getSenderUserId(),
                        imMsg.getReceivedStatus(),
                        imMsg.getContent(),
                        null);
            } else {
                MessageSender.send(messageType, false, babyUid, payload);
            }
            EventBusHelper.postInteger(1);
            EventBusHelper.postInteger(2);

            EventBusHelper.postMessage(imMsg, false);

            if (notify) {
                NotifyMgr.notifyNewMessage(imMsg);
            }
            ImManager.getInstance().sendMessage(imMsg.getContent(), false);
        }

        public final void scheduleSeduceMessages(final BabyMessages seduceMsg) {
            List<BabyMessages.BabyMessage> allMessages = seduceMsg.getMessages();
            if (allMessages == null || allMessages.size() == 0) {
                return;
            }
            for (BabyMessages.BabyMessage msgItem : allMessages) {
                ThreadUtils.postDelayed(new SeduceMsgTask(seduceMsg, msgItem), msgItem.getRank() * 1000);
            }
        }

        public final void notifyAndRemoveFreeVideo(final FreeVideoInfo freeVideoInfo) {
            if (!UserSession.hasRongCloudToken()) {
                CustomMessage customData = new CustomMessage(MessageConst.DOMAIN_VIDEO, "5201", new com.google.gson.Gson().toJson(freeVideoInfo));
                ImManager.getInstance().sendMessage(customData, false);
            }

            // remove freeVideoInfo from cache
            String key = "cr_k_free_video_" + UserSession.getUserId();
            String json = PrefStore.getString(key, "");
            if (json.length() > 0) {
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    List<FreeVideoInfo> freeVideoList = gson.fromJson(json, new FreeVideoListTypeToken().getType());
                    int idx = freeVideoList.size() - 1;
                    while (idx >= 0) {
                        FreeVideoInfo info = freeVideoList.get(idx);
                        if (info.chatId.equals(freeVideoInfo.chatId)) {
                            freeVideoList.remove(idx);
                        }
                        idx--;
                    }
                    String newJson = "[]";
                    if (freeVideoList.size() > 0) {
                        newJson = gson.toJson(freeVideoList);
                    }
                    PrefStore.putString(key, newJson);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public final boolean isSameDay(long timestamp) {
            if (timestamp == 0L) {
                return false;
            }
            Calendar current = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.setTimeInMillis(timestamp);
            return target.get(Calendar.YEAR) == current.get(Calendar.YEAR) &&
                    target.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR);
        }

    }

    public enum SeduceType {
        VIDEO(7001),
        CALL(7002),
        TEXT(7003),
        AUDIO(7004),
        IMAGE(7005);

        private int value;

        SeduceType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    public static final int getDailyCount() {
        return dailyCount;
    }

    public static final void setDailyCount(int dailyCount) {
        SeduceManager.dailyCount = dailyCount;
    }

    public static final int getDailyLimit() {
        return dailyLimit;
    }

    public static final void setDailyLimit(int dailyLimit) {
        SeduceManager.dailyLimit = dailyLimit;
    }

    public static final Handler getHandler() {
        return handler;
    }

    public static final void setHandler(Handler handler) {
        SeduceManager.handler = handler;
    }

    public static final HandlerThread getHandlerThread() {
        return handlerThread;
    }

    public static final void setHandlerThread(HandlerThread handlerThread) {
        SeduceManager.handlerThread = handlerThread;
    }

    public static final boolean isRunning() {
        return running;
    }

    public static final void setRunning(boolean running) {
        SeduceManager.running = running;
    }

    public static final ActivityStack.StatusChangeListener getStatusListener() {
        return statusListener;
    }
}
