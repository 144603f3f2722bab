/*
 * Supplies app-wide objects to the dependency graph, all rooted in one Application. Context,
 * Resources and LayoutInflater are derived from that Application. The main-thread Handler and the
 * Jackson ObjectMapper are marked @Singleton, so one of each is shared. The other providers build
 * a fresh object on every request.
 */
package com.torbetec.android.basis.peak;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torbetec.android.basis.peak.comparator.ActivityFeedExerciseComparator;
import com.torbetec.android.basis.peak.util.BitmapUtil;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class CommonModule {

    private final Application application;
    private final Context context;

    public CommonModule(Application application) {
        this.application = application;
        // An Application is a Context, so the same object is kept under both types.
        this.context = application;
    }

    @Provides
    Context provideContext() {
        return context;
    }

    @Provides
    Application provideApplication() {
        return application;
    }

    @Provides
    Resources provideResources(Context context) {
        return context.getResources();
    }

    @Provides
    @Singleton
    Handler provideUiThreadHandler() {
        // Bound to the main looper, so posted work runs on the UI thread whichever thread first
        // requests the Handler.
        return new Handler(Looper.getMainLooper());
    }

    @Provides
    @Singleton
    ObjectMapper provideObjectMapper() {
        return new ObjectMapper();
    }

    @Provides
    LayoutInflater provideLayoutInflater(Context context) {
        // Uses whichever Context the graph supplies, which here resolves to the Application.
        return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Provides
    SyncServiceConnectionBuilder provideSyncServiceConnectionBuilder() {
        return new SyncServiceConnectionBuilder(null, null);
    }

    @Provides
    ActivityFeedExerciseComparator provideActivityFeedExerciseComparator() {
        return new ActivityFeedExerciseComparator();
    }

    @Provides
    BitmapUtil provideBitmapUtil() { return new BitmapUtil(); }
}
