/*
 * Callback with one method for a result and one for an error of type X.
 */
package com.torbetec.android.basis.peak.service;

public interface CompletionHandler<T, X extends Throwable> {
    void onResult(T result);
    void onError(X error);
}
