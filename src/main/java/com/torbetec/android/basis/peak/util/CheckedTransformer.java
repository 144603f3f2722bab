package com.torbetec.android.basis.peak.util;

/**
 * A Transformer that may throw a checked exception of type E.
 */
public interface CheckedTransformer<From, To, E extends Exception> {

	To transform(From from) throws E;
}
