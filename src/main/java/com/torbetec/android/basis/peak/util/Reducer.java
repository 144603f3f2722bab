package com.torbetec.android.basis.peak.util;

/**
 * One step of a left fold: combines the accumulated value with the next item.
 */
public interface Reducer<T, V> {

	V reduce(V sum, T item);
}
