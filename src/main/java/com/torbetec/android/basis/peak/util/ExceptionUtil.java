/*
 * Builds a short text form of an exception: its toString, then at most the first ten stack frames,
 * one per line.
 */
package com.torbetec.android.basis.peak.util;

public class ExceptionUtil {

    public static String stackTraceToString(Exception e){
        final StringBuilder sb = new StringBuilder(e.toString());
        int line = 0;
        for (StackTraceElement el : e.getStackTrace()) {
            // Later frames are still visited but not appended.
            if (line++ < 10) {
                sb.append("\n").append(el.toString());
            }
        }
        return sb.toString();
    }
}
