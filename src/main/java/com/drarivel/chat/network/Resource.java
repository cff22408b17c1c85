/*
 * Immutable holder that pairs a Status with optional data. Because the constructor is private,
 * instances come only from the success, error and loading factories. The static helpers are
 * null-safe: a missing resource gives null or false instead of throwing.
 */
package com.drarivel.chat.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

public class Resource <T>{
    @NonNull
    private final Status status;

    @Nullable
    private final T data;
    public enum Status {SUCCESS, ERROR, LOADING}

    private Resource(@NonNull Status status, @Nullable T data, @Nullable String message) {
        this.status = status;
        this.data = data;
    }

    /**
     * Only this factory yields a state from which getDataIfSuccess returns data.
     */
    public static <T> Resource<T> success(@NonNull T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> error(@Nullable T data, String msg) {
        return new Resource<>(Status.ERROR, data, msg);
    }

    public static <T> Resource<T> loading(@Nullable T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    public T getData(){
        return data;
    }

    public Status getStatus(){
        return status;
    }

    /**
     * check this resource is success and return data
     */
    public static <T> T getDataIfSuccess(Resource<T> resource)
    {
        // Example: loading(cached) returns null here even though it holds data, because only
        // SUCCESS exposes it.
        if(resource != null && Resource.Status.SUCCESS == resource.getStatus()){
            return resource.getData();
        }
        return null;
    }

    /**
     * Takes a raw Resource so that any typed resource can be passed; null counts as neither error
     * nor success.
     */
    public static boolean isError(Resource resource){
        return resource != null && resource.getStatus() == Status.ERROR;
    }
    public static boolean isSuccess(Resource resource){
        return resource != null && resource.getStatus() == Status.SUCCESS;
    }
    /**
     * A null liveData gives null. Otherwise the value from getValue() passes through getDataIfSuccess.
     */
    public static <T> T unwrapData (LiveData<Resource<T>> liveData){
        if (liveData != null) {
            return getDataIfSuccess(liveData.getValue());
        }
        return null;
    }

}
