/*
 * Schedules a WorkManager job that sends online heartbeats to the server while a network is
 * connected. scheduleHeartbeat enqueues a unique periodic HeartWorker every 15 minutes, and
 * cancelHeartbeat removes it by the same name. Each HeartWorker run starts a timer that sends up
 * to seven heartbeats spread over the period, marking the first heartbeat of each calendar day.
 */
package com.drarivel.chat.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.utils.TimeUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PeriodicManager {

    private volatile static PeriodicManager instance;
    private PeriodicManager() {
        // WorkManager.initialize throws when WorkManager is already initialized; the error is
        // swallowed and the existing instance is used.
        try {
            WorkManager.initialize(MeetCherryApp.getInstance(), new Configuration.Builder().build());
        } catch (Exception e) {

        }

    }
    public static PeriodicManager getInstance() {
        if (instance == null) {
            synchronized (PeriodicManager.class){
                if (instance == null) {
                    instance = new PeriodicManager();
                }
            }
        }
        return instance;
    }

    public void cancelHeartbeat() {
        try {
            // Uses the same unique name as scheduleHeartbeat.
            WorkManager.getInstance(MeetCherryApp.getInstance()).cancelUniqueWork("HeartWorker");
        } catch (Exception e) {

        }
    }

    public void scheduleHeartbeat() {
        try {
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintsBuilder.build();
            WorkRequest.Builder<PeriodicWorkRequest.Builder, PeriodicWorkRequest> requestBuilder =
                    new PeriodicWorkRequest.Builder(HeartWorker.class, 15*60*1000, TimeUnit.MILLISECONDS);

            requestBuilder.setConstraints(constraints);
            PeriodicWorkRequest request = requestBuilder.build();
            // KEEP leaves an existing schedule with this name in place, so repeated calls do not
            // restart the period.
            WorkManager.getInstance(MeetCherryApp.getInstance()).enqueueUniquePeriodicWork("HeartWorker", ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Exception e) {

        }
    }

    public static class HeartWorker extends Worker {
        /**
         * Each worker run has its own timer and counter. Both are touched only from the timer
         * thread after doWork() starts it.
         */
        private Timer timer = new Timer();
        private int runCount = 0;
        public HeartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        private void sendHeartbeat() {
            // Seven ticks 128571 ms apart run at 0 through 771426 ms; the eighth tick, at 899997
            // ms, just under the 900000 ms period, cancels the timer.
            if (runCount >= 7) {
                if (timer != null) {
                    timer.cancel();
                }
                return;
            }
            // firstLogin stays true when no exit time is stored (-1) or it falls on a different
            // calendar day than now.
            boolean firstLogin = true;
            long exitTime = UserSession.getExitTime();
            if (exitTime != -1) {
                Calendar last = Calendar.getInstance();
                last.setTimeInMillis(exitTime);
                Calendar now = Calendar.getInstance();
                if (TimeUtils.isSameDay(last, now)) {
                    firstLogin = false;
                }
            }
            // A tick with no auth key sends nothing but still counts, so the timer ends as usual.
            if (TextUtils.isEmpty(UserSession.getAuthKey())) {
                runCount++;
                return;
            }

            boolean finalFirstLogin = firstLogin;
            // The heartbeat is sent without waiting for the reply, and runCount rises whether it
            // succeeds or not.
            RetrofitClient.createService(UserApi.class).sendHeartbeat("online", finalFirstLogin)
                    .enqueue(new Callback<GenericResponse>() {
                        @Override
                        public void onFailure(Call<GenericResponse> call, Throwable t) {

                        }

                        @Override
                        public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                            // Storing now after a first-of-day heartbeat makes later ticks on the
                            // same day send firstLogin false.
                            if (finalFirstLogin) {
                                UserSession.setExitTime(System.currentTimeMillis());
                            }
                        }
                    });
            runCount++;
        }
        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            // doWork() returns right after scheduling. The heartbeats keep running on the timer's own
            // thread after this method has returned.
            try {
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendHeartbeat();
                    }
                }, 0, 128571L);
            } catch (Exception e) {
                // Only a scheduling error, such as a timer already cancelled, makes the run fail;
                // heartbeat failures never do.
                return ListenableWorker.Result.failure();
            }
            return ListenableWorker.Result.success();
        }
    }
}
