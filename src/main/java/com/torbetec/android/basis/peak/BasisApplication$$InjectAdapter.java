/*
 * Links BasisApplication's two @Inject fields, the Otto Bus and the ActivitySharingManager, to
 * their bindings and assigns them. attach must run before get() or injectMembers, because both
 * methods read the bindings it stores.
 */
package com.torbetec.android.basis.peak;

import com.torbetec.android.basis.peak.manager.ActivitySharingManager;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding from a {@link dagger.ObjectGraph} to members injected by
 * {@link com.torbetec.android.basis.peak.BasisApplication}.
 */
public final class BasisApplication$$InjectAdapter extends Binding<BasisApplication>
    implements MembersInjector<BasisApplication>, Provider<BasisApplication> {
  private Binding<Bus> bus;
  private Binding<ActivitySharingManager> activitySharingManager;

  /**
   * The provide key is the class name and the members key carries the "members/" prefix, so this
   * one adapter serves both constructing and field-injecting the application; it is not a
   * singleton.
   */
  public BasisApplication$$InjectAdapter() {
    super("com.torbetec.android.basis.peak.BasisApplication", "members/com.torbetec.android.basis.peak.BasisApplication", false, BasisApplication.class);
  }

  @Override public final void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", BasisApplication.class, getClass().getClassLoader());
    activitySharingManager = (Binding<ActivitySharingManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.ActivitySharingManager", BasisApplication.class, getClass().getClassLoader());
  }

  @Override public final BasisApplication get() {
    BasisApplication result = new BasisApplication();
    injectMembers(result);
    return result;
  }

  /**
   * Writes the fields directly, which works because they are package-private in this same package.
   */
  @Override public final void injectMembers(BasisApplication object) {
    object.bus = bus.get();
    object.activitySharingManager = activitySharingManager.get();
  }
}
