/*
 * A predicate that maps each item to a Boolean, which Lists.filter uses to keep the items whose
 * result is true.
 */
package com.torbetec.android.basis.peak.util;

public interface Filter<T> {
    Boolean accept(T item);
}
