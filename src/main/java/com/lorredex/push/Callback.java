/*
 * Reports an asynchronous outcome, either as a value or as the Throwable that stopped it.
 */
package com.lorredex.push;

public interface Callback<T> {
    void onSuccess(T value);

    void onFailure(Throwable error);
}
