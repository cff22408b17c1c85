/*
 * Registers and cancels one periodic WorkManager job that runs PollingWorker every 15 minutes
 * (900000 ms), but only while the device has a network connection and the battery is not low. Both
 * methods use the same unique work name, so schedule replaces any job already queued under that
 * name and cancel removes it.
 */
package com.drarivel.chat.im.polling;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class PollingScheduler {

    public static void schedule(Context context) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        builder.setRequiresBatteryNotLow(true);
        Constraints constraints = builder.build();

        PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(PollingWorker.class, 900000L, TimeUnit.MILLISECONDS);
        workBuilder.addTag("PollingWorkManager");
        workBuilder.setConstraints(constraints);
        PeriodicWorkRequest workRequest = workBuilder.build();

        // Because the policy is REPLACE, calling schedule again cancels the queued job and
        // enqueues a fresh one, which restarts the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("PollingWorkManager", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("PollingWorkManager");
    }
}
