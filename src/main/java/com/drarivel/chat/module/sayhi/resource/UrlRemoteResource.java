package com.drarivel.chat.module.sayhi.resource;

import androidx.lifecycle.v;

import g.y.c.a;
import g.y.c.l;

import h.z;

public final class UrlRemoteResource extends RemoteResource {
   final a urlProvider;
   final l mapper;
   final l filter;

   UrlRemoteResource(a urlProvider, l mapper, l filter) {
      this.urlProvider = urlProvider;
      this.mapper = mapper;
      this.filter = filter;
   }

   @Override
   public void fetch() {
      v liveData = this.getMutableLiveData();
      Resource.Factory resourceFactory = Resource.factory;
      // LOADING is pushed first, so observers see it before any error or result, even when the URL
      // is rejected below.
      liveData.a(resourceFactory.loading());
      // urlProvider is read on every fetch. When z.f yields null, no request is sent.
      z url = z.f((String)this.urlProvider.invoke());
      if (url == null) {
         v errorData = this.getMutableLiveData();
         Resource.Factory errorFactory = Resource.factory;
         String msg = "invalid url";
         Resource error = errorFactory.error(msg);
         errorData.a(error);
      } else {
         RemoteResource.Loader.enqueue(RemoteResource.factory, url, this, this.mapper, this.filter);
      }

   }
}
