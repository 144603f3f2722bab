package com.torbetec.android.basis.peak.util;

/**
 * A Reducer that may throw a checked exception of type E.
 */
public interface CheckedReducer<T, V, E extends Exception> {

	V reduce(V sum, T item) throws E;
}
