// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient can be built with. */
public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
