/*
 * Dagger adapter that builds and injects SettingsFragment. attach must run first, resolving the
 * Bus binding and the members binding for BasisFragment. injectMembers then sets the fragment's
 * bus and hands the same object to the superclass injector; get combines construction with that
 * injection. SettingsFragment.onCreate asks the object graph to inject it, which Dagger serves
 * through this adapter.
 */
package com.torbetec.android.basis.peak.fragments;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A Dagger adapter that injects the members of the fragment.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment>
    implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<Bus> bus;
  private Binding<BasisFragment> supertype;

  public SettingsFragment$$InjectAdapter() {
    // First key is the provider key, second the members-injection key; the false flag marks the
    // binding as not a singleton.
    super("com.torbetec.android.basis.peak.fragments.SettingsFragment", "members/com.torbetec.android.basis.peak.fragments.SettingsFragment", false,
        SettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", SettingsFragment.class,
        getClass().getClassLoader());
    supertype = (Binding<BasisFragment>) linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment",
        SettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void injectMembers(SettingsFragment fragment) {
    fragment.bus = bus.get();
    // Own field first, then the BasisFragment members, so every injected field in the hierarchy is
    // filled before the fragment is used.
    supertype.injectMembers(fragment);
  }

  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }
}
