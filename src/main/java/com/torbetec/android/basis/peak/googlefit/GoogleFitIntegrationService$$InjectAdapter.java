/*
 * Dagger binding for GoogleFitIntegrationService. attach looks up the Bus binding, and get or
 * injectMembers then fill the service's bus field from it, so attach must run before either of
 * them.
 */
package com.torbetec.android.basis.peak.googlefit;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class GoogleFitIntegrationService$$InjectAdapter extends Binding<GoogleFitIntegrationService> implements Provider<GoogleFitIntegrationService>, MembersInjector<GoogleFitIntegrationService> {
    private Binding<Bus> bus;

    @Override
    public final GoogleFitIntegrationService get() {
        // The no-argument constructor runs first and injection follows, so a service made here
        // already has its bus and onCreate skips its own injection.
        GoogleFitIntegrationService result = new GoogleFitIntegrationService();
        injectMembers(result);
        return result;
    }


    public GoogleFitIntegrationService$$InjectAdapter() {
        // Registers the service under a provide key and a members key; false marks the binding as
        // not a singleton.
        super("com.torbetec.android.basis.peak.googlefit.GoogleFitIntegrationService", "members/com.torbetec.android.basis.peak.googlefit.GoogleFitIntegrationService", false, GoogleFitIntegrationService.class);
    }
    @Override
    public final void attach(Linker linker) {
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", GoogleFitIntegrationService.class, getClass().getClassLoader());
    }

    @Override
    public final void injectMembers(GoogleFitIntegrationService object) {
        object.bus = bus.get();
    }

}
