/*
 * Turns the outcome of an OkHttp call into a Resource and posts it to the owning RemoteResource's
 * LiveData. A transport failure posts an error that carries the exception message. With a filter,
 * the filter alone decides between success and a plain error. Without one, the body is read as
 * text and passed to the optional mapper. postValue is used because OkHttp runs these callbacks on
 * its own worker threads, not the main thread.
 */
package com.drarivel.chat.module.sayhi.resource;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public final class LoaderCallback implements Callback {
   final RemoteResource remote;
   final Function1 filter;
   final Function1 mapper;

   LoaderCallback(RemoteResource remote, Function1 filter, Function1 mapper) {
      this.remote = remote;
      this.filter = filter;
      this.mapper = mapper;
   }

   @Override
   public void onFailure(Call call, IOException e) {
      Intrinsics.checkParameterIsNotNull(call, "call");
      Intrinsics.checkParameterIsNotNull(e, "e");
      // String.valueOf turns a null message into the text "null", so Resource.Factory.error still
      // gets a non-null string.
      this.remote.getMutableLiveData().postValue(Resource.factory.error(String.valueOf(e.getMessage())));
   }

   @Override
   public void onResponse(Call call, Response response) throws IOException {
      Intrinsics.checkParameterIsNotNull(call, "call");
      Resource.Factory resourceFactory;
      MutableLiveData liveData;
      Object value;
      // Without a filter, the checks run in this order: response non-null with isSuccessful() true, then body
      // present, then content non-empty, then a non-null mapper result. The first check that fails
      // picks the error message.
      if (this.filter == null) {
         String msg;
         if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body == null) {
               liveData = this.remote.getMutableLiveData();
               resourceFactory = Resource.factory;
               msg = "no response body";
               liveData.postValue(resourceFactory.error(msg));
               return;
            }

            // string() reads the whole body into memory and closes it. An IOException thrown while
            // reading propagates out of onResponse, and no state is posted.
            String content = body.string();
            if (content == null || content.length() == 0) {
               liveData = this.remote.getMutableLiveData();
               resourceFactory = Resource.factory;
               msg = "content is empty";
               liveData.postValue(resourceFactory.error(msg));
               return;
            }

            // With no mapper, or when the mapper returns null, control falls through to the parse
            // fail error.
            if (this.mapper != null) {
               value = this.mapper.invoke(content);
               if (value != null) {
                  this.remote.getMutableLiveData().postValue(Resource.factory.success(value));
                  return;
               }
            }

            liveData = this.remote.getMutableLiveData();
            resourceFactory = Resource.factory;
            msg = "parse fail";
            value = resourceFactory.error(msg);
         } else {
            // The body of an unsuccessful response is never read, so the response is closed here
            // to release its connection.
            if (response != null) {
               response.close();
            }
            liveData = this.remote.getMutableLiveData();
            resourceFactory = Resource.factory;
            msg = "Response error";
            value = resourceFactory.error(msg);
         }

         liveData.postValue(value);
      } else if ((Boolean)this.filter.invoke(response)) {
         liveData = this.remote.getMutableLiveData();
         value = Resource.factory.success(null);
         liveData.postValue(value);
      } else {
         liveData = this.remote.getMutableLiveData();
         liveData.postValue(Resource.factory.error("failed"));
      }

   }
}
