package com.drarivel.chat.module.sayhi.resource;

import androidx.lifecycle.v;

import g.y.c.l;
import g.y.d.i_2;

import h.i0;
import h.j0;
import h.j_2;
import h.k_2;

import java.io.IOException;

/**
 * Turns one HTTP outcome into exactly one Resource pushed into remote's live data.
 */
public final class LoaderCallback implements k_2 {
   final RemoteResource remote;
   final l filter;
   final l mapper;

   LoaderCallback(RemoteResource remote, l filter, l mapper) {
      this.remote = remote;
      this.filter = filter;
      this.mapper = mapper;
   }

   @Override
   public void a(j_2 call, IOException e) {
      i_2.b(call, "call");
      i_2.b(e, "e");
      v liveData = this.remote.getMutableLiveData();
      Resource.Factory resourceFactory = Resource.factory;
      liveData.a(resourceFactory.error(String.valueOf(e.getMessage())));
   }

   @Override
   public void a(j_2 call, i0 response) throws IOException {
      i_2.b(call, "call");
      Resource.Factory resourceFactory;
      v liveData;
      Object value;
      // Without a filter, the checks run in this order: response non-null with j() true, then body
      // present, then content non-empty, then a non-null mapper result. The first check that fails
      // picks the error message.
      if (this.filter == null) {
         String msg;
         if (response != null && response.j()) {
            j0 body = response.a();
            if (body == null) {
               liveData = this.remote.getMutableLiveData();
               resourceFactory = Resource.factory;
               msg = "no response body";
               liveData.a(resourceFactory.error(msg));
               return;
            }

            String content = body.i();
            boolean empty;
            if (content != null && content.length() != 0) {
               empty = false;
            } else {
               empty = true;
            }

            if (empty) {
               liveData = this.remote.getMutableLiveData();
               resourceFactory = Resource.factory;
               msg = "content is empty";
               liveData.a(resourceFactory.error(msg));
               return;
            }

            if (this.mapper != null) {
               value = this.mapper.b(content);
               // A missing mapper and a null mapper result both end as "parse fail".
               if (value != null) {
                  this.remote.getMutableLiveData().a(Resource.factory.success(value));
                  return;
               }
            }

            liveData = this.remote.getMutableLiveData();
            resourceFactory = Resource.factory;
            msg = "parse fail";
            value = resourceFactory.error(msg);
         } else {
            liveData = this.remote.getMutableLiveData();
            resourceFactory = Resource.factory;
            msg = "Response error";
            value = resourceFactory.error(msg);
         }

         liveData.a(value);
      } else if ((Boolean)this.filter.b(response)) {
         liveData = this.remote.getMutableLiveData();
         value = Resource.factory.success(null);
         liveData.a(value);
      } else {
         liveData = this.remote.getMutableLiveData();
         Resource.Factory failFactory = Resource.factory;
         String failMsg = "failed";
         Resource failed = failFactory.error(failMsg);
         liveData.a(failed);
      }

   }
}
