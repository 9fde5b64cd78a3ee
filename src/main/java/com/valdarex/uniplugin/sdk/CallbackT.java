/*
 * Completion callback that passes a result of type T on success, or the error on failure.
 */
package com.valdarex.uniplugin.sdk;

public interface CallbackT<T> {
    void onSuccess(T t);

    void onFailure(Throwable tr);
}
