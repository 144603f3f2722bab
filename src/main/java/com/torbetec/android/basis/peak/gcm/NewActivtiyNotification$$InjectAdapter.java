/*
 * Supplies member injection for NewActivtiyNotification: attach resolves the Bus binding and the
 * GCMMessage members binding, and injectMembers sets the bus field and then passes the object on
 * to the GCMMessage binding. Both binding fields are null until attach has run.
 */
package com.torbetec.android.basis.peak.gcm;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

public final class NewActivtiyNotification$$InjectAdapter extends Binding<NewActivtiyNotification> implements MembersInjector<NewActivtiyNotification> {
    private Binding<Bus> busBinding;
    private Binding<GCMMessage> gcmMessageBinding;

    public NewActivtiyNotification$$InjectAdapter() {
        super(null, "members/com.torbetec.android.basis.peak.gcm.NewActivtiyNotification", false, NewActivtiyNotification.class);
    }

    @Override
    public final void attach(Linker injectMembersBindings) {
        this.busBinding = (Binding<Bus>) injectMembersBindings.requestBinding("com.squareup.otto.Bus", NewActivtiyNotification.class, getClass().getClassLoader());
        // A library binding that need not have injections, so the lack of injected members in
        // GCMMessage is accepted.
        this.gcmMessageBinding = (Binding<GCMMessage>) injectMembersBindings.requestBinding("members/com.torbetec.android.basis.peak.gcm.GCMMessage", NewActivtiyNotification.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void injectMembers(NewActivtiyNotification newActivtiyNotification) {
        newActivtiyNotification.bus = this.busBinding.get();
        this.gcmMessageBinding.injectMembers(newActivtiyNotification);
    }
}
