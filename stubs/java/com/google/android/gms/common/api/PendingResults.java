// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/** Factory for pending results. */
public final class PendingResults {
    private PendingResults() {
    }

    /** A result that is already there, so await returns at once. */
    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }

            @Override
            public R await(long time, TimeUnit units) {
                return result;
            }
        };
    }
}
