/*
 * Caches the server's VideoChatConfig as JSON in PrefStore and schedules a background rating
 * check. fetchCommonConfig loads the config on an IO thread and delivers it on the main thread; it
 * saves any non-null result, then informs the optional callback. getCommonConfig reads the cached
 * copy back. scheduleConfigRefresh triggers one fetch and, for users UserSession.isBaby reports,
 * enqueues a periodic ReqAnchorGradeWork. That worker calls getBabyQuality and stores the boolean
 * answer in PrefStore.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.ResultCallback;
import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.api.BabyApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.VideoChatConfig;
import com.drarivel.chat.prefs.PrefStore;

import java.util.concurrent.TimeUnit;

public class CommonConfigUtil {
    private static final String TAG = "CommonConfigUtil";
    private static final String KEY_COMMON_CONFIG = "key_common_config";

    /**
     * 获取控制配置
     *
     * @return config
     */
    public static VideoChatConfig getCommonConfig() {
        // Returns null when nothing has been saved; otherwise the cached JSON is parsed on each
        // call.
        String bodyConfig = PrefStore.getString(KEY_COMMON_CONFIG, "");
        if (!TextUtils.isEmpty(bodyConfig)) {
            return JsonUtils.fromJson(bodyConfig, VideoChatConfig.class);
        } else {
            return null;
        }
    }

    /**
     * 从网络获取
     *
     * @param callback 回调
     */
    public static void fetchCommonConfig(ResultCallback<VideoChatConfig> callback) {
        RetrofitClient.createService(com.drarivel.chat.network.api.UserApi.class)
                .getConfig()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse<VideoChatConfig>>() {
                    @Override
                    public void onNext(GenericResponse<VideoChatConfig> response) {
                        VideoChatConfig config = response.result;
                        // A null result leaves the previous cache in place, yet the callback still
                        // receives null through onSuccess.
                        if (config != null) {
                            saveCommonConfig(config);
                        }
                        if (callback != null) {
                            callback.onSuccess(config);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors leave the cache untouched, so getCommonConfig keeps returning the
                        // last saved config.
                        Logger.logDebug(TAG, e.getMessage());
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    /**
     * 保存
     */
    public static void saveCommonConfig(VideoChatConfig config) {
        PrefStore.putString(KEY_COMMON_CONFIG, JsonUtils.toJson(config));
    }

    /**
     * 请求配置
     */
    public static void refreshCommonConfig() {
        // The result is only cached; no one is called back.
        fetchCommonConfig(null);
    }

    /**
     * Worker whose future completes when the rating request answers: success after any response,
     * retry after an error so WorkManager runs it again later. Both stages run on the IO
     * scheduler.
     */
    public static class ReqAnchorGradeWork extends ListenableWorker {

        public ReqAnchorGradeWork(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public com.google.common.util.concurrent.ListenableFuture<ListenableWorker.Result> startWork() {
            return androidx.concurrent.futures.CallbackToFutureAdapter.getFuture(new androidx.concurrent.futures.CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
                @Override
                public Object attachCompleter(final androidx.concurrent.futures.CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {

                    SimpleObserver<GenericResponse<Boolean>> observer = new SimpleObserver<GenericResponse<Boolean>>() {

                        @Override
                        public void onNext(GenericResponse<Boolean> response) {
                            super.onNext(response);
                            Boolean fine = response.result;
                            // A null result still counts as success, only without updating the
                            // stored flag.
                            if (fine != null) {
                                Logger.logDebug("XXN", "req anchoer grade fine:" + fine);
                                PrefStore.putBoolean("k_isselft_fine", fine);
                            }
                            completer.set(ListenableWorker.Result.success());
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            completer.set(ListenableWorker.Result.retry());
                        }
                    };

                    RetrofitClient.createService(BabyApi.class)
                            .getBabyQuality()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(observer);

                    return observer;
                }
            });
        }
    }

    /**
     * Used both as the request's tag and as its unique work name.
     */
    private static final String REQ_BABY_GRADE_WORK_TAG = "cr_rq_isfine";

    /**
     * 请求配置, 并注册一个定时任务, 查询评级
     */
    public static void scheduleConfigRefresh() {
        // 优先发起一次
        refreshCommonConfig();

        // Only these users get the periodic rating check; every caller gets the config refresh
        // above.
        if (!com.drarivel.chat.network.info.UserSession.isBaby()) {
            return;
        }

        // The work runs every 6 hours, and only while the device has a network connection.
        androidx.work.Constraints.Builder builder = new androidx.work.Constraints.Builder();
        builder.setRequiredNetworkType(androidx.work.NetworkType.CONNECTED);
        androidx.work.Constraints constraints = builder.build();

        // 注册一个查询评级的定时任务
        androidx.work.PeriodicWorkRequest.Builder gradeWorkBuilder = new androidx.work.PeriodicWorkRequest.Builder(ReqAnchorGradeWork.class, 6
                , TimeUnit.HOURS);
        gradeWorkBuilder.addTag(REQ_BABY_GRADE_WORK_TAG);
        gradeWorkBuilder.setConstraints(constraints);
        androidx.work.PeriodicWorkRequest workRequest = gradeWorkBuilder.build();
        try {
            // getInstance throws IllegalStateException when WorkManager was never initialized; the
            // catch then initializes it with a default Configuration so the enqueue below can
            // proceed.
            androidx.work.WorkManager.getInstance(MeetCherryApp.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
            androidx.work.WorkManager.initialize(MeetCherryApp.getAppContext(), new androidx.work.Configuration.Builder().build());
        }

        // REPLACE cancels any earlier request with this name before enqueuing, so each call
        // restarts the six-hour cycle instead of adding a duplicate.
        androidx.work.WorkManager.getInstance(MeetCherryApp.getAppContext()).enqueueUniquePeriodicWork(REQ_BABY_GRADE_WORK_TAG, androidx.work.ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }
}
