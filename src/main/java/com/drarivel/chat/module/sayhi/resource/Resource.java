/*
 * Holds an immutable status and its data, passed through LiveData. Instances come only from the
 * shared Factory, which fixes the combinations: SUCCESS carries data that may be null, while
 * LOADING and ERROR carry none.
 */
package com.drarivel.chat.module.sayhi.resource;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Resource<T> {
   private final Status status;
   private final T data;
   public static final Resource.Factory factory = new Resource.Factory(null);

   private Resource(Status status, T data, String msg) {
      this.status = status;
      this.data = data;
   }

   public Resource(Status status, Object data, String msg, DefaultConstructorMarker marker) {
      // The unchecked cast lets Factory pass any data value; the type is only checked where the
      // caller reads getData.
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

      public Factory(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Used with null data by LoaderCallback's filter path, so SUCCESS does not imply getData is
       * non-null.
       */
      public final <T> Resource<T> success(T data) {
         return new Resource(Status.SUCCESS, data, null);
      }

      public final <T> Resource<T> loading() {
         return new Resource(Status.LOADING, null, null);
      }

      /**
       * msg must be non-null or the check throws; the callers shown pass literals or
       * String.valueOf results.
       */
      public final <T> Resource<T> error(String msg) {
         Intrinsics.checkParameterIsNotNull(msg, "msg");
         return new Resource(Status.ERROR, null, msg);
      }
   }
}
