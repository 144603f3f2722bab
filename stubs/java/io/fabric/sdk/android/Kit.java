// Stand-in for Fabric's Kit (io.fabric.sdk.android): the Fabric SDK needs an API key and a build id
// made by the Fabric Gradle plugin, so a plain local stand-in takes its place under Maven/Robolectric.
package io.fabric.sdk.android;

/** A component started by {@link Fabric#with}. */
public abstract class Kit {
    /** Called once by Fabric.with. */
    protected void onStart() {
    }
}
