/*
 * Orders File objects by last-modified time, newest first, so sorting runs from most recent to
 * oldest; files with equal times compare as 0.
 */
package com.torbetec.android.core.comparator;

import java.io.File;
import java.util.Comparator;

public class FileDateDescendingComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        File f2 = (File) o2;
        // Most recent to oldest
        if (f1.lastModified() > f2.lastModified()) {
            return -1;
        }
        if (f1.lastModified() < f2.lastModified()) {
            return 1;
        }
        return 0;
    }

}
