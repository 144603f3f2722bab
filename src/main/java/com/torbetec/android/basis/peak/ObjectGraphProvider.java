package com.torbetec.android.basis.peak;

import dagger.ObjectGraph;

/**
 * Provides an ObjectGraph for dependency injection.
 */
public interface ObjectGraphProvider {
    /**
     * The graph used to inject dependencies into callers.
     */
    ObjectGraph getObjectGraph();
}
