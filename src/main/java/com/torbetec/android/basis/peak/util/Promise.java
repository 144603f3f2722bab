package com.torbetec.android.basis.peak.util;

import java.util.concurrent.Future;

/**
 * A Future whose result can be chained: then applies the transformer to the result once it is
 * available, and reports a failure of this promise to the optional error handler.
 */
public interface Promise<T> extends Future<T> {

	<V> Promise<V> then(Transformer<T, V> onSuccess, Action<Exception> onError);
}
