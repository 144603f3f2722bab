/*
 * Pair of integers, current and next, with a toString for logging; both are 0 until set.
 */
package com.torbetec.android.basis.peak.web.data.user;

import com.google.common.base.MoreObjects;

public class Progress {
    public int   current;
    public int   next;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("current", current)
                .add("next", next)
                .toString();
    }
}
