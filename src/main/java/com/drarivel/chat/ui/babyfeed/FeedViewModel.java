/*
 * Keeps the loaded feed list and fetches users from the server for a paging list. loadFeed makes
 * the request on an IO thread and handles the reply on the main thread. There it appends to the
 * items or replaces them, then posts true or false to loadResult, so observers should read
 * getItems after a true value. onPageNearEnd starts an appending load as the user scrolls close to
 * the end of the list.
 */
package com.drarivel.chat.ui.babyfeed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.api.BabyApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.UserParcel;

import java.util.ArrayList;
import java.util.List;

public final class FeedViewModel extends ViewModel{

    private final ArrayList<UserParcel> items = new ArrayList<>();
    private MutableLiveData<Boolean> loadResult = new MutableLiveData<>();


    public FeedViewModel(){
    }

    public ArrayList<UserParcel> getItems() {
        return items;
    }

    /**
     * Returns -1 for a position outside the list (for example pos 5 on a 5-item list); otherwise
     * it returns that item's user id.
     */
    public long getItemId(int pos) {
        if (pos < 0 || pos >= items.size()) {
            return -1;
        }
        return items.get(pos).getUserId();
    }

    /**
     * Loads more once pos reaches one of the last two positions: with 10 items, pos 8 or 9
     * triggers it. With an empty list, any pos of -2 or more triggers it.
     */
    public void onPageNearEnd(int pos) {
        if (pos >= items.size() - 2) {
            loadFeed(false);
        }
    }

    public void onItemSelected(int pos) {

    }

    public MutableLiveData<Boolean> getLoadResult() {
        return loadResult;
    }

    public final void loadFeed(final boolean refresh) {
        BabyApi api = RetrofitClient.createService(BabyApi.class);
        api.getUserFeed()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<GenericResponse<List<UserParcel>>>() {
                    @Override
                    public void onNext(GenericResponse<List<UserParcel>> t) {
                        super.onNext(t);
                        if (t.isSuccess()){
                            List<UserParcel> data = t.result;
                            if (data != null) {
                                // A refresh clears the list only after a successful, non-null
                                // result, so a failed refresh keeps the old items.
                                if (refresh) {
                                    items.clear();
                                }
                                items.addAll(data);
                                loadResult.setValue(true);
                                return;
                            }
                        }
                        // An unsuccessful response or a null result is routed through onError, so
                        // both end by posting false to loadResult.
                        onError(new Throwable("server response error"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        loadResult.setValue(false);
                    }
                });
    }

}
