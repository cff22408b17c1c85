/*
 * Holds the greeting list request for the dialog. Each observe call starts a new remote load of
 * the recommend list, parsed as SayHiResponse, and moves the caller's observer onto it after
 * removing that owner's observers from the previous load.
 */
package com.drarivel.chat.module.sayhi;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.drarivel.chat.module.sayhi.resource.RemoteResource;
import com.drarivel.chat.module.sayhi.resource.Resource;
import com.drarivel.chat.module.sayhi.resource.SayHiResponse;

public class SayHiViewModel extends ViewModel {
    private LiveData<Resource<SayHiResponse>> currentSource;

    public void observe(LifecycleOwner lifecycle, final Observer<Resource<SayHiResponse>> observer) {
        if (currentSource != null) {
            currentSource.removeObservers(lifecycle);
        }
        currentSource = RemoteResource.load(SayHiUtils::getRecommendListUrl, SayHiResponse::parse);
        currentSource.observe(lifecycle, observer);
    }
}
