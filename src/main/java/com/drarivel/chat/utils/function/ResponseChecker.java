/*
 * Single-method predicate over a response; returning true marks the response as failed.
 */
package com.drarivel.chat.utils.function;

/**
 * Decides whether a response counts as failed, in place of NetworkBoundResource's default check.
 */
public interface ResponseChecker<T> {
    boolean isFailed(T response);
}
