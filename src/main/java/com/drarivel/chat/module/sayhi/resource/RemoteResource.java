/*
 * Base for a remote value exposed as LiveData. Subclasses implement fetch, which pushes LOADING
 * and later a result into the one MutableLiveData each instance owns. Callers read that LiveData
 * through getLiveData, which starts a fetch on every call. The nested Loader creates the URL-based
 * subclass and later sends its GET request through the shared HTTP client. A LoaderCallback then
 * posts the outcome back into the same LiveData.
 */
package com.drarivel.chat.module.sayhi.resource;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.drarivel.chat.module.sayhi.SayHiUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public abstract class RemoteResource<R> {
   /**
    * One shared, stateless Loader used both by the static load shortcut and by UrlRemoteResource
    * when it enqueues requests.
    */
   public static final RemoteResource.Loader factory = new RemoteResource.Loader(null);
   /**
    * Written by fetch on the main thread and by LoaderCallback from network threads, so subclasses
    * and the callback must both go through getMutableLiveData.
    */
   private final MutableLiveData<Resource<R>> liveData = new MutableLiveData();

   public static final <R> LiveData<Resource<R>> load(Function0<String> urlProvider, Function1<? super String, ? extends R> mapper) {
      // Mask 4 clears only the filter, so this shortcut always goes through the mapper path in
      // LoaderCallback.
      return Loader.requestDefault(factory, urlProvider, mapper, null, 4, null);
   }

   protected final MutableLiveData<Resource<R>> getMutableLiveData() {
      return this.liveData;
   }

   public final LiveData<Resource<R>> getLiveData() {
      // Each call starts a new fetch, so observers of a resource that is already loaded see
      // LOADING again before the next result.
      this.fetch();
      return this.liveData;
   }

   public abstract void fetch();

   public static final class Loader {
      private Loader() {
      }

      public Loader(DefaultConstructorMarker marker) {
         this();
      }

      // Applies default arguments: bit 2 drops the mapper, bit 4 drops the filter.
      public static LiveData requestDefault(RemoteResource.Loader instance, Function0 urlProvider, Function1 mapper, Function1 filter, int mask, Object marker) {
         if ((mask & 2) != 0) {
            mapper = null;
         }

         if ((mask & 4) != 0) {
            filter = null;
         }

         return instance.load(urlProvider, mapper, filter);
      }

      // Lets UrlRemoteResource reach the private request method.
      public static final void enqueue(RemoteResource.Loader instance, HttpUrl url, RemoteResource remote, Function1 mapper, Function1 filter) {
         instance.enqueueRequest(url, remote, mapper, filter);
      }

      public final <R> LiveData<Resource<R>> load(Function0<String> urlProvider, Function1<? super String, ? extends R> mapper, Function1<? super Response, Boolean> filter) {
         Intrinsics.checkParameterIsNotNull(urlProvider, "urlProvider");
         // Each call creates its own resource, so two load calls never share LiveData or requests.
         RemoteResource resource = new UrlRemoteResource(urlProvider, mapper, filter);
         return resource.getLiveData();
      }

      private final <R> void enqueueRequest(HttpUrl url, RemoteResource<R> remote, Function1<? super String, ? extends R> mapper, Function1<? super Response, Boolean> filter) {
         Request.Builder builder = new Request.Builder();
         // A plain GET with no body. The URL was already checked by HttpUrl.parse in the caller,
         // so build() gets a usable URL.
         builder.get();
         Request req = builder.url(url).build();
         // LoaderCallback takes filter before mapper, the reverse of this method's order. Swapping
         // them would still compile, because both are raw Function1.
         SayHiUtils.getHttpClient().newCall(req).enqueue(new LoaderCallback(remote, filter, mapper));
      }
   }
}
