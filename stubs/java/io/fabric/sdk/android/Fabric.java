// Stand-in for Fabric (io.fabric.sdk.android): the Fabric SDK needs an API key and a build id made
// by the Fabric Gradle plugin, so a plain local stand-in takes its place under Maven/Robolectric.
package io.fabric.sdk.android;

import android.content.Context;

/** Starts the given kits; the kits report locally. */
public class Fabric {
    private static volatile Fabric singleton;
    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context, kits);
                    for (Kit kit : kits) {
                        kit.onStart();
                    }
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public Context getContext() {
        return context;
    }
}
