/*
 * Functional type that, given a service instance of type T, returns the Observable for one
 * GenericResponse carrying a payload of type R.
 */
package com.drarivel.chat.utils.function;

import com.drarivel.chat.network.model.GenericResponse;

import io.reactivex.Observable;

/**
 * One request on a Retrofit service, as NetworkBoundResource runs it.
 */
public interface ApiCall<T, R> {
    Observable<GenericResponse<R>> apply(T service);
}
