/*
 * Status checks that accept null. Each returns false for a null Resource, so they can be applied
 * directly to a LiveData value that has not been set yet.
 */
package com.drarivel.chat.module.sayhi.resource;

public final class ResourceKt {
   public static final <T> boolean isSuccess(Resource<T> resource) {
      return resource != null && resource.getStatus() == Resource.Status.SUCCESS;
   }

   public static final <T> boolean isError(Resource<T> resource) {
      return resource != null && resource.getStatus() == Resource.Status.ERROR;
   }

   public static final <T> boolean isLoading(Resource<T> resource) {
      return resource != null && resource.getStatus() == Resource.Status.LOADING;
   }
}
