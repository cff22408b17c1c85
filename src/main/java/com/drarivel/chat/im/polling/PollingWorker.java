/*
 * Background worker started by the periodic polling job. Each run posts the integer 5 through
 * EventBusHelper and then reports success, so any further work is left to listeners of that event.
 */
package com.drarivel.chat.im.polling;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.drarivel.chat.im.events.EventBusHelper;

public class PollingWorker extends Worker {

    public PollingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        EventBusHelper.postInteger(5);
        return ListenableWorker.Result.success();
    }
}
