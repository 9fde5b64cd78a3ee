/*
 * Result-less completion callback: onSuccess when done, or onFailure with the error.
 */
package com.valdarex.uniplugin.sdk;

public interface Callback {
    void onSuccess();

    void onFailure(Throwable tr);
}
