/*
 * Dagger binding that creates SleepLandscapeActivity instances and fills their injected fields.
 * attach asks the linker for three bindings: Resources, a Provider of WebController.Caller, and
 * the members injector of OverlayActivity. injectMembers then sets the two fields and hands the
 * object to the superclass injector. attach has to run before injectMembers or get, because the
 * binding fields stay null until then. get builds an instance with the no-argument constructor and
 * injects it.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.web.WebController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * Binding for {@link com.torbetec.android.basis.peak.activity.SleepLandscapeActivity}.
 */
public final class SleepLandscapeActivity$$InjectAdapter extends Binding<SleepLandscapeActivity>
        implements MembersInjector<SleepLandscapeActivity>, Provider<SleepLandscapeActivity> {
    private Binding<Resources> resourcesBinding;
    private Binding<Provider<WebController.Caller>> callerProviderBinding;
    private Binding<OverlayActivity> activityBinding;

    public SleepLandscapeActivity$$InjectAdapter() {
        // The first two strings are the provider key and the members-injection key, and false
        // marks the binding as not a singleton.
        super("com.torbetec.android.basis.peak.activity.SleepLandscapeActivity", "members/com.torbetec.android.basis.peak.activity.SleepLandscapeActivity", false, SleepLandscapeActivity.class);
    }

    @Override public void attach(Linker linker) {
        resourcesBinding = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SleepLandscapeActivity.class, getClass().getClassLoader());
        callerProviderBinding = (Binding<Provider<WebController.Caller>>) linker.requestBinding("javax.inject.Provider<com.torbetec.android.basis.peak.web.WebController$Caller>", SleepLandscapeActivity.class, getClass().getClassLoader());
        // The members/ key asks for OverlayActivity's members injector rather than a provider, so
        // fields declared in the superclass are injected as well.
        activityBinding = (Binding<OverlayActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.OverlayActivity", SleepLandscapeActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override public void injectMembers(SleepLandscapeActivity object) {
        object.resources = resourcesBinding.get();
        object.callerProvider = callerProviderBinding.get();
        // The superclass fields are injected after this class's own two fields.
        activityBinding.injectMembers(object);
    }

    @Override public SleepLandscapeActivity get() {
        SleepLandscapeActivity result = new SleepLandscapeActivity();
        injectMembers(result);
        return result;
    }
}
