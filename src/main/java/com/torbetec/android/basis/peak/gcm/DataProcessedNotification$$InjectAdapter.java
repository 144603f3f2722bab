/*
 * Supplies member injection for DataProcessedNotification: attach looks up the Bus binding and the
 * GCMMessage members binding from the linker, and injectMembers then fills the bus field and hands
 * the same object on to the GCMMessage binding. attach must run before injectMembers, since both
 * binding fields stay null until then.
 */
package com.torbetec.android.basis.peak.gcm;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

public final class DataProcessedNotification$$InjectAdapter extends Binding<DataProcessedNotification> implements MembersInjector<DataProcessedNotification> {
    private Binding<Bus> busBinding;
    private Binding<GCMMessage> gcmMessageBinding;

    public DataProcessedNotification$$InjectAdapter() {
        super(null, "members/com.torbetec.android.basis.peak.gcm.DataProcessedNotification", false, DataProcessedNotification.class);
    }

    @Override
    public final void attach(Linker injectMembersBindings) {
        this.busBinding = (Binding<Bus>) injectMembersBindings.requestBinding("com.squareup.otto.Bus", DataProcessedNotification.class, getClass().getClassLoader());
        // Requested with must-have-injections false and library true, so a GCMMessage that has no
        // injectable members of its own is still accepted.
        this.gcmMessageBinding = (Binding<GCMMessage>) injectMembersBindings.requestBinding("members/com.torbetec.android.basis.peak.gcm.GCMMessage", DataProcessedNotification.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void injectMembers(DataProcessedNotification dataProcessedNotification) {
        dataProcessedNotification.bus = this.busBinding.get();
        this.gcmMessageBinding.injectMembers(dataProcessedNotification);
    }
}
