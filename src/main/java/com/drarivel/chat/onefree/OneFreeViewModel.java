/*
 * Exposes the repository's product stream to the dialog; the repository singleton, not this
 * ViewModel, decides whether a fetch is made.
 */
package com.drarivel.chat.onefree;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.drarivel.chat.network.Resource;
import com.drarivel.chat.network.model.ProductInfo;

import java.util.List;

public class OneFreeViewModel extends ViewModel {


    public LiveData<Resource<List<ProductInfo>>> getOneFreeProducts() {
        return OneFreeRepository.getInstance().getProductsLiveData();
    }
}
