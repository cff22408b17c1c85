/*
 * RemoteResource whose fetch sets LOADING at once and then resolves the URL from urlProvider. It
 * then either sets an invalid url error right away or passes the URL, mapper and filter to
 * Loader.enqueue. The callback of that request posts the final state later.
 */
package com.drarivel.chat.module.sayhi.resource;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.HttpUrl;

public final class UrlRemoteResource extends RemoteResource {
   final Function0 urlProvider;
   final Function1 mapper;
   final Function1 filter;

   UrlRemoteResource(Function0 urlProvider, Function1 mapper, Function1 filter) {
      this.urlProvider = urlProvider;
      this.mapper = mapper;
      this.filter = filter;
   }

   @Override
   public void fetch() {
      MutableLiveData liveData = this.getMutableLiveData();
      // setValue must run on the main thread, so fetch, and thus getLiveData, must be called
      // there, unlike the postValue calls in LoaderCallback.
      liveData.setValue(Resource.factory.loading());
      // urlProvider is read on every fetch. When HttpUrl.parse yields null, no request is sent.
      HttpUrl url = HttpUrl.parse((String)this.urlProvider.invoke());
      if (url == null) {
         this.getMutableLiveData().setValue(Resource.factory.error("invalid url"));
      } else {
         RemoteResource.Loader.enqueue(RemoteResource.factory, url, this, this.mapper, this.filter);
      }

   }
}
