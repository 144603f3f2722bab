// Stand-in for Fabric (io.fabric.sdk.android): the Fabric SDK needs an API key and a build id made
// by the Fabric Gradle plugin, so a plain local stand-in takes its place under Maven/Robolectric.
package io.fabric.sdk.android;

import android.content.Context;

/** Starts the given kits; the kits report locally. */
public class Fabric {
    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric();
                    for (Kit kit : kits) {
                        kit.onStart();
                    }
                }
            }
        }
        return singleton;
    }
}
