/*
 * Fills OverlayActivity's injected fields. attach must run first: it asks the linker for bindings
 * for BluetoothManagerWrapper, SyncServiceConnectionBuilder and the members of BasisActivity.
 * injectMembers then copies each binding's value into the matching field and passes the object to
 * the superclass injector.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.SyncServiceConnectionBuilder;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

/**
 * {@link Binding} for injecting members into instances of {@link OverlayActivity}.
 */
public final class OverlayActivity$$InjectAdapter extends Binding<OverlayActivity>
    implements MembersInjector<OverlayActivity> {
  private Binding<BluetoothManagerWrapper> bluetoothManager;
  private Binding<SyncServiceConnectionBuilder> connectionBuilder;
  private Binding<BasisActivity> supertype;

  public OverlayActivity$$InjectAdapter() {
    // No provide key is given, so this binding only injects members into an existing instance;
    // false marks it as not a singleton.
    super(null, "members/com.torbetec.android.basis.peak.activity.OverlayActivity", false,
        OverlayActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bluetoothManager = (Binding<BluetoothManagerWrapper>) linker.requestBinding(
        "com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper",
        OverlayActivity.class, getClass().getClassLoader());
    connectionBuilder = (Binding<SyncServiceConnectionBuilder>) linker.requestBinding(
        "com.torbetec.android.basis.peak.SyncServiceConnectionBuilder",
        OverlayActivity.class, getClass().getClassLoader());
    // Requests the members binding for BasisActivity so that the superclass's own injected fields
    // are filled as well.
    supertype = (Binding<BasisActivity>) linker.requestBinding(
        "members/com.torbetec.android.basis.peak.activity.BasisActivity",
        OverlayActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to inject dependencies into members at run time.
   */
  @Override
  public void injectMembers(OverlayActivity object) {
    object.bluetoothManager = bluetoothManager.get();
    object.connectionBuilder = connectionBuilder.get();
    // The superclass members are injected after this class's two fields, so by the end both levels
    // are filled.
    supertype.injectMembers(object);
  }

}
