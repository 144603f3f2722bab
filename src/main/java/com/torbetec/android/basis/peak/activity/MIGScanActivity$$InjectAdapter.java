/*
 * Builds MIGScanActivity objects for a Dagger object graph and fills their four injected fields.
 * The linker first calls attach, which looks up one binding per dependency by its type's key.
 * injectMembers then reads each binding with get() and writes the result into the matching
 * package-private field of the activity. Because of this, attach must run before injectMembers or
 * get. get creates an activity with its no-argument constructor and injects it in one step.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link MIGScanActivity} instances and injects their fields.
 */
public final class MIGScanActivity$$InjectAdapter extends Binding<MIGScanActivity> implements MembersInjector<MIGScanActivity>, Provider<MIGScanActivity> {

  private Binding<BluetoothManagerWrapper> bluetoothManagerBinding;
  private Binding<BGDeviceManager> deviceManagerBinding;
  private Binding<BGRequestManager> requestManagerBinding;
  private Binding<ExecutorService> executorBinding;

  public MIGScanActivity$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key. The false
    // argument marks the binding as not a singleton, so every get() call builds a new activity.
    super("com.torbetec.android.basis.peak.activity.MIGScanActivity",
          "members/com.torbetec.android.basis.peak.activity.MIGScanActivity", false, MIGScanActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    bluetoothManagerBinding = (Binding<BluetoothManagerWrapper>)
        linker.requestBinding("com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper", MIGScanActivity.class, getClass().getClassLoader());
    deviceManagerBinding = (Binding<BGDeviceManager>) linker.requestBinding("com.torbetec.android.ble.BGDeviceManager", MIGScanActivity.class, getClass().getClassLoader());
    requestManagerBinding = (Binding<BGRequestManager>) linker.requestBinding("com.torbetec.android.ble.BGRequestManager", MIGScanActivity.class, getClass().getClassLoader());
    executorBinding = (Binding<ExecutorService>) linker.requestBinding("java.util.concurrent.ExecutorService", MIGScanActivity.class, getClass().getClassLoader());
  }

  @Override
  public final void injectMembers(MIGScanActivity StringTrackActivity) {
    // Each dependency comes from the binding that attach stored. If attach has not run, these
    // fields are still null.
    StringTrackActivity.bluetoothManager = bluetoothManagerBinding.get();
    StringTrackActivity.deviceManager = deviceManagerBinding.get();
    StringTrackActivity.requestManager = requestManagerBinding.get();
    StringTrackActivity.executor = executorBinding.get();
  }

  @Override
  public final MIGScanActivity get() {
    // The activity is constructed directly and injected before it is returned, so callers never
    // see it with unset fields.
    MIGScanActivity result = new MIGScanActivity();
    injectMembers(result);
    return result;
  }
}
