/*
 * Functional list helpers. filter, map and mapChecked are each built on a left fold, reduce or
 * reduceChecked, that passes an accumulator through every item in order. Their accumulator is a
 * new ArrayList filled in place, so the input list is never modified and an empty input gives an
 * empty list.
 */
package com.torbetec.android.basis.peak.util;

import java.util.ArrayList;
import java.util.List;

public class Lists {
    public static <T> List<T> filter(final Filter<T> filter, List<T> l) {
        return reduce(new Reducer<T, List<T>>() {
            @Override
            public List<T> reduce(final List<T> sum, T item) {
                if (filter.accept(item))
                    sum.add(item);
                return sum;
            }
        }, new ArrayList<T>(), l);
    }

    public static <T, V> ArrayList<V> map(final Transformer<T, V> t, List<T> l) {
        return reduce(new Reducer<T, ArrayList<V>>() {
            @Override
            public ArrayList<V> reduce(ArrayList<V> sum, T item) {
                sum.add(t.transform(item));
                return sum;
            }
        }, new ArrayList<V>(), l);
    }

    /**
     * Lets the transformer throw a checked exception of type E; the fold stops at the failing item
     * and the exception reaches the caller.
     */
    public static <T, V, E extends Exception> ArrayList<V> mapChecked(final CheckedTransformer<T, V, E> t, List<T> l) throws E {
        return reduceChecked(new CheckedReducer<T, ArrayList<V>, E>() {
            @Override
            public ArrayList<V> reduce(ArrayList<V> sum, T item) throws E {
                sum.add(t.transform(item));
                return sum;
            }
        }, new ArrayList<V>(), l);
    }

    /**
     * Returns initial unchanged for an empty list. The reducer may change and return the same
     * accumulator, as filter and map do.
     */
    public static <T, V>V reduce(Reducer<T,V> r, V initial, List<T> l) {
        V sum = initial;
        for (T item: l)
            sum = r.reduce(sum, item);
        return sum;
    }

    public static <T, V, E extends Exception>V reduceChecked(CheckedReducer<T,V,E> r, V initial, List<T> l) throws E {
        V sum = initial;
        for (T item: l)
            sum = r.reduce(sum, item);
        return sum;
    }
}
