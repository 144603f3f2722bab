/*
 * Lets Dagger fill DeviceFragment's @Inject fields. attach looks up one binding per injected
 * field, plus the members binding of the superclass BasisFragment. injectFields then copies each
 * binding's value into the fragment and hands the object to the superclass binding. Both
 * injectMembers and get read the bindings that attach stores, so attach must run before either of
 * them.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Handler;

import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A bridge between {@code DeviceFragment} and Dagger, which injects all
 * {@code @Inject} annotated fields.
 */
public final class DeviceFragment$$InjectAdapter extends Binding<DeviceFragment> implements MembersInjector<DeviceFragment>, Provider<DeviceFragment> {
  private Binding<UserService> userServiceBinding;
  private Binding<ExecutorService> executorBinding;
  private Binding<BluetoothManagerWrapper> bluetoothBinding;
  private Binding<Handler> handlerBinding;
  private Binding<WatchManager> watchManagerBinding;
  private Binding<Bus> busBinding;
  private Binding<BasisFragment> fragmentBinding;

  public DeviceFragment$$InjectAdapter() {
    // The fragment is registered under its plain key and under its "members/" key, with the
    // singleton flag false, so each call to get builds a new fragment.
    super("com.torbetec.android.basis.peak.fragments.DeviceFragment", "members/com.torbetec.android.basis.peak.fragments.DeviceFragment", false, DeviceFragment.class);
  }


  @Override
  public final void attach(Linker linker) {
    // Each lookup names DeviceFragment as the requester, so a missing binding can be traced back
    // to this class.
    userServiceBinding = (Binding<UserService>) linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", DeviceFragment.class, getClass().getClassLoader());
    executorBinding = (Binding<ExecutorService>) linker.requestBinding("java.util.concurrent.ExecutorService", DeviceFragment.class,
        getClass().getClassLoader());
    bluetoothBinding = (Binding<BluetoothManagerWrapper>) linker.requestBinding("com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper", DeviceFragment.class,
        getClass().getClassLoader());
    handlerBinding = (Binding<Handler>) linker.requestBinding("android.os.Handler", DeviceFragment.class,
        getClass().getClassLoader());
    watchManagerBinding = (Binding<WatchManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.WatchManager", DeviceFragment.class,
        getClass().getClassLoader());
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", DeviceFragment.class,
        getClass().getClassLoader());
    // This asks for the superclass's members binding rather than a provider binding, so that
    // BasisFragment's own @Inject fields can be filled.
    fragmentBinding = (Binding<BasisFragment>) linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment", DeviceFragment.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public final void injectMembers(DeviceFragment object) {
    // Used when the fragment already exists, for example when onCreate injects itself through the
    // object graph.
    injectFields(object);
  }


  @Override
  public final DeviceFragment get() {
    // The fragment is built with its no-argument constructor, and every field is filled before it
    // is returned.
    DeviceFragment object = new DeviceFragment();
    injectFields(object);
    return object;
  }

  /**
   * The six fields declared here are set first. Any injection that BasisFragment needs follows
   * after them.
   */
  private void injectFields(DeviceFragment object) {
    object.userService = userServiceBinding.get();
    object.executorService = executorBinding.get();
    object.bluetoothManager = bluetoothBinding.get();
    object.handler = handlerBinding.get();
    object.watchManager = watchManagerBinding.get();
    object.bus = busBinding.get();
    fragmentBinding.injectMembers(object);
  }
}
