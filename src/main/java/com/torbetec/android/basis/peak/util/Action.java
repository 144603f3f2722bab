package com.torbetec.android.basis.peak.util;

/**
 * A callback that does something with one value.
 */
public interface Action<T> {

	void perform(T value);
}
