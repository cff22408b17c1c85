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
        String bodyConfig = PrefStore.getString2(KEY_COMMON_CONFIG, "");
        if (!TextUtils.isEmpty(bodyConfig)) {
            return JsonUtils.fromJson3(bodyConfig, VideoChatConfig.class);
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
                .b(f.a.p.a.a())
                .a(f.a.j.b.a.a())
                .a(new SimpleObserver<GenericResponse<VideoChatConfig>>() {
                    @Override
                    public void onNext(GenericResponse<VideoChatConfig> response) {
                        VideoChatConfig config = response.result;
                        if (config != null) {
                            saveCommonConfig(config);
                        }
                        if (callback != null) {
                            callback.onSuccess(config);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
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
        PrefStore.putString2(KEY_COMMON_CONFIG, JsonUtils.toJson2(config));
    }

    /**
     * 请求配置
     */
    public static void refreshCommonConfig() {
        fetchCommonConfig(null);
    }

    public static class ReqAnchorGradeWork extends ListenableWorker {

        public ReqAnchorGradeWork(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public e.f.b.a.a.a<ListenableWorker.a> i() {
            return c.f.a.b_2.a(new c.f.a.b_2.c_2<ListenableWorker.a>() {
                @Override
                public Object a(final c.f.a.b_2.a<ListenableWorker.a> completer) {

                    SimpleObserver<GenericResponse<Boolean>> observer = new SimpleObserver<GenericResponse<Boolean>>() {

                        @Override
                        public void onNext(GenericResponse<Boolean> response) {
                            super.onNext(response);
                            Boolean fine = response.result;
                            if (fine != null) {
                                Logger.logDebug("XXN", "req anchoer grade fine:" + fine);
                                PrefStore.putBoolean2("k_isselft_fine", fine);
                                completer.a(ListenableWorker.a.c());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            completer.a(ListenableWorker.a.b());
                        }
                    };

                    RetrofitClient.createService(BabyApi.class)
                            .getBabyQuality()
                            .b(f.a.p.a.a())
                            .a(f.a.p.a.a())
                            .a(observer);

                    return observer;
                }
            });
        }
    }

    private static final String REQ_BABY_GRADE_WORK_TAG = "cr_rq_isfine";

    /**
     * 请求配置, 并注册一个定时任务, 查询评级
     */
    public static void scheduleConfigRefresh() {
        // 优先发起一次
        refreshCommonConfig();

        if (!com.drarivel.chat.network.info.UserSession.isBaby()) {
            return;
        }

        androidx.work.c_2.a builder = new androidx.work.c_2.a();
        builder.a(androidx.work.j_2.CONNECTED);
        androidx.work.c_2 constraints = builder.a();

        // 注册一个查询评级的定时任务
        androidx.work.l.a boostSyncWork = new androidx.work.l.a(ReqAnchorGradeWork.class, 6
                , TimeUnit.HOURS);
        boostSyncWork.a(REQ_BABY_GRADE_WORK_TAG);
        boostSyncWork.a(constraints);
        androidx.work.l workRequest = boostSyncWork.a();
        try {
            androidx.work.p.a(MeetCherryApp.a());
        } catch (Exception e) {
            e.printStackTrace();
            androidx.work.p.a(MeetCherryApp.a(), new androidx.work.b_2.a().a());
        }

        androidx.work.p.a(MeetCherryApp.a()).a(REQ_BABY_GRADE_WORK_TAG, androidx.work.f_2.REPLACE, workRequest);
    }
}
