package com.drarivel.chat.module.sayhi.resource;

import g.y.d.g_2;
import g.y.d.i_2;

public final class Resource<T> {
   private final Status status;
   private final T data;
   /**
    * The factory never produces IDLE. loading and error always carry null data.
    */
   public static final Resource.Factory factory = new Resource.Factory((g_2)null);

   private Resource(Status status, T data, String msg) {
      this.status = status;
      this.data = data;
   }

   /**
    * The marker argument is ignored; construction is the same as with the private constructor.
    */
   public Resource(Status status, Object data, String msg, g_2 marker) {
      this(status, (T)data, msg);
   }

   public final T getData() {
      return this.data;
   }

   public final Status getStatus() {
      return this.status;
   }


   public static enum Status {
      SUCCESS,
      ERROR,
      LOADING,
      IDLE;
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * The marker argument is ignored; this behaves like the private constructor.
       */
      public Factory(g_2 marker) {
         this();
      }

      public final <T> Resource<T> success(T data) {
         return new Resource(Status.SUCCESS, data, (String)null);
      }

      public final <T> Resource<T> loading() {
         return new Resource(Status.LOADING, (Object)null, (String)null);
      }

      public final <T> Resource<T> error(String msg) {
         i_2.b(msg, "msg");
         return new Resource(Status.ERROR, (Object)null, msg);
      }
   }
}
