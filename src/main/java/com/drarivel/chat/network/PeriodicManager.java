package com.drarivel.chat.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.f_2;
import androidx.work.j_2;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.utils.TimeUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import k.d_2;

/**
 * Singleton that schedules and cancels the periodic "HeartWorker" job. Any exception from the
 * setup call is swallowed, so getInstance never throws here.
 */
public class PeriodicManager {

    /**
     * Volatile is required for the double-checked locking in getInstance. Without it, another
     * thread could see a partly built instance.
     */
    private volatile static PeriodicManager instance;
    private PeriodicManager() {
        try {
            androidx.work.p.a(MeetCherryApp.getInstance(), new androidx.work.b_2.a().a());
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

    /**
     * Must use the same unique name as scheduleHeartbeat or the job is not found. Exceptions are
     * ignored.
     */
    public void cancelHeartbeat() {
        try {
            androidx.work.p.a(MeetCherryApp.getInstance()).a("HeartWorker");
        } catch (Exception e) {

        }
    }

    public void scheduleHeartbeat() {
        try {
            androidx.work.c_2.a constraintsBuilder = new androidx.work.c_2.a();
            constraintsBuilder.a(j_2.CONNECTED);
            androidx.work.c_2 constraints = constraintsBuilder.a();
            androidx.work.q.a<androidx.work.l.a, androidx.work.l> requestBuilder =
                    new androidx.work.l.a(HeartWorker.class, 15*60*1000, TimeUnit.MILLISECONDS);

            requestBuilder.a(constraints);
            androidx.work.l request = requestBuilder.a();
            // Scheduling again under the same name goes through the same unique entry, so repeated
            // calls share one job.
            androidx.work.p.a(MeetCherryApp.getInstance()).a("HeartWorker", f_2.REPLACE, request);
        } catch (Exception e) {

        }
    }

    public static class HeartWorker extends Worker {
        /**
         * Each worker run has its own timer and counter. Both are touched only from the timer
         * thread after k() starts it.
         */
        private Timer timer = new Timer();
        private int runCount = 0;
        public HeartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        private void sendHeartbeat() {
            // The timer ticks every 128571 ms, so seven sends cover 0 to 771426 ms. The eighth
            // tick, at 899997 ms (about 15 minutes), cancels the timer just before the next
            // periodic run.
            if (runCount >= 7) {
                if (timer != null) {
                    timer.cancel();
                }
                return;
            }
            // The flag stays true unless a stored exit time exists (-1 means none) and falls on
            // today's calendar day.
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
            // Returning here skips runCount++. With no auth key the timer never reaches seven
            // sends and keeps ticking.
            if (TextUtils.isEmpty(UserSession.getAuthKey())) {
                return;
            }

            boolean finalFirstLogin = firstLogin;
            RetrofitClient.createService(UserApi.class).updateStatus("online", finalFirstLogin)
                    .a(new d_2<GenericResponse>() {
                        @Override
                        public void a(k.b_2<GenericResponse> call, Throwable t) {

                        }

                        @Override
                        public void a(k.b_2<GenericResponse> call, k.r<GenericResponse> response) {
                            // The time is stamped only when a response arrives. After that, later
                            // beats the same day send false; a failed call leaves it unchanged, so
                            // the next beat sends true again.
                            if (finalFirstLogin) {
                                UserSession.setExitTime(System.currentTimeMillis());
                            }
                        }
                    });
            // This counts sent requests, not successful ones. It is incremented before the
            // response arrives.
            runCount++;
        }
        @NonNull
        @Override
        public ListenableWorker.a k() {
            // k() returns right after scheduling. The heartbeats keep running on the timer's own
            // thread after this method has returned.
            try {
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendHeartbeat();
                    }
                }, 0, 128571L);
            } catch (Exception e) {
                return ListenableWorker.a.a();
            }
            return ListenableWorker.a.c();
        }
    }
}
