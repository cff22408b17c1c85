package com.drarivel.chat.module.sayhi.resource;

/**
 * These checks tolerate null. A null resource makes all three return false, and so does status
 * IDLE.
 */
public final class ResourceKt {
   public static final <T> boolean isSuccess(Resource<T> $this$isSuccess) {
      boolean result;
      if ($this$isSuccess != null && $this$isSuccess.getStatus() == Resource.Status.SUCCESS) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static final <T> boolean isError(Resource<T> $this$isError) {
      boolean result;
      if ($this$isError != null && $this$isError.getStatus() == Resource.Status.ERROR) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static final <T> boolean isLoading(Resource<T> $this$isLoading) {
      boolean result;
      if ($this$isLoading != null && $this$isLoading.getStatus() == Resource.Status.LOADING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
