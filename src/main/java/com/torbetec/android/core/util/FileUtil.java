package com.torbetec.android.core.util;

import com.torbetec.android.core.comparator.FileDateDescendingComparator;

import java.io.File;
import java.util.Arrays;

public class FileUtil {

    /**
     * Mantem apenas os keep arquivos mais recentes
     *
     * @param files
     *            Files
     * @param keep
     *            quantidade de arquivos mais recentes a manter
     */
    public static synchronized void keepNewestFiles(File[] files, int keep) {
        // Keep only most recent s
        if (files != null && files.length > keep) {
            // Sorts the caller's array in place, newest first. Entries from index keep onward are
            // deleted, and a keep of 0 or less deletes them all.
            Arrays.sort(files, new FileDateDescendingComparator());
            for (int pos = 0; pos < files.length; pos++) {
                if (pos >= keep) {
                    files[pos].delete();
                }
            }
        }
    }

}
