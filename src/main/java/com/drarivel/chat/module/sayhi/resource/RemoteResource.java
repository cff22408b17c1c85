package com.drarivel.chat.module.sayhi.resource;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.v;

import com.drarivel.chat.module.sayhi.BalanceNavigator;

import g.y.c.a;
import g.y.c.l;
import g.y.d.g_2;
import g.y.d.i_2;

import h.g0;
import h.i0;
import h.z;

public abstract class RemoteResource<R> {
   public static final RemoteResource.Loader factory = new RemoteResource.Loader((g_2)null);
   private final v<Resource<R>> liveData = new v();

   /**
    * Mask 4 clears the filter. Loads started here therefore always go through the mapper path in
    * LoaderCallback, never the filter path.
    */
   public static final <R> LiveData<Resource<R>> load(a<String> urlProvider, l<? super String, ? extends R> mapper) {
      return Loader.requestDefault(factory, urlProvider, mapper, null, 4, null);
   }

   protected final v<Resource<R>> getMutableLiveData() {
      return this.liveData;
   }

   /**
    * fetch runs on every call. Each call starts a new load and pushes its states into the same
    * live data.
    */
   public final LiveData<Resource<R>> getLiveData() {
      this.fetch();
      return this.liveData;
   }

   /**
    * Implementations push their states into getMutableLiveData.
    */
   public abstract void fetch();

   public static final class Loader {
      private Loader() {
      }

      public Loader(g_2 marker) {
         this();
      }

      // Applies default arguments: bit 2 drops the mapper, bit 4 drops the filter.
      public static LiveData requestDefault(RemoteResource.Loader instance, a urlProvider, l mapper, l filter, int mask, Object marker) {
         if ((mask & 2) != 0) {
            mapper = null;
         }

         if ((mask & 4) != 0) {
            filter = null;
         }

         return instance.load(urlProvider, mapper, filter);
      }

      // Lets UrlRemoteResource reach the private request method.
      public static final void enqueue(RemoteResource.Loader instance, z url, RemoteResource remote, l mapper, l filter) {
         instance.enqueueRequest(url, remote, mapper, filter);
      }

      /**
       * With a null filter, the response body is checked and mapped. With a non-null filter, the
       * filter alone decides success from the response.
       */
      public final <R> LiveData<Resource<R>> load(a<String> urlProvider, l<? super String, ? extends R> mapper, l<? super i0, Boolean> filter) {
         i_2.b(urlProvider, "urlProvider");
         RemoteResource resource = new UrlRemoteResource(urlProvider, mapper, filter);
         return resource.getLiveData();
      }

      private final <R> void enqueueRequest(z url, RemoteResource<R> remote, l<? super String, ? extends R> mapper, l<? super i0, Boolean> filter) {
         g0.a builder = new g0.a();
         builder.b();
         g0.a url2 = builder.a(url);
         g0 req = url2.a();
         // LoaderCallback takes filter before mapper, the reverse of this method's order. Swapping
         // them would still compile, because both are raw l.
         BalanceNavigator.getHttpClient().a(req).a(new LoaderCallback(remote, filter, mapper));
      }
   }
}
