/*
 * Lets the dependency graph fill the bus field of an ActivitySharingManager that was created
 * elsewhere; it never creates instances itself. attach must run before injectMembers, because it
 * resolves the bus binding that injectMembers reads.
 */
package com.torbetec.android.basis.peak.manager;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

/**
 * Injects the event bus into an ActivitySharingManager.
 */
public final class ActivitySharingManager$$InjectAdapter
        extends Binding<ActivitySharingManager>
        implements MembersInjector<ActivitySharingManager> {
    private Binding<Bus> busBinding;

    public ActivitySharingManager$$InjectAdapter() {
        // A null provide key combined with a members/ key marks this binding as injection-only,
        // and the false flag makes it non-singleton.
        super(null, "members/com.torbetec.android.basis.peak.manager.ActivitySharingManager", false,
                ActivitySharingManager.class);
    }

    @Override
    public final void attach(Linker linker) {
        busBinding =
                (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ActivitySharingManager.class,
                        getClass().getClassLoader());
    }

    @Override
    public final void injectMembers(ActivitySharingManager manager) {
        manager.bus = busBinding.get();
    }
}
