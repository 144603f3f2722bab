/*
 * Dagger binding that builds and fills SyncWatchdogReceiver instances. attach asks the linker for
 * the WatchManager binding, and get creates a receiver and then calls injectMembers to set its
 * watchManager field. attach must run before get or injectMembers, because both read the binding
 * that attach stores.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.manager.WatchManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class SyncWatchdogReceiver$$InjectAdapter extends Binding<SyncWatchdogReceiver> implements Provider<SyncWatchdogReceiver>, MembersInjector<SyncWatchdogReceiver> {
  private Binding<WatchManager> watchManager;

  public SyncWatchdogReceiver$$InjectAdapter() {
    // The receiver is registered as not a singleton, so each get call builds a new instance.
    super("com.torbetec.android.basis.peak.service.SyncWatchdogReceiver", "members/com.torbetec.android.basis.peak.service.SyncWatchdogReceiver", NOT_SINGLETON, SyncWatchdogReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    watchManager = (Binding<WatchManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.WatchManager", SyncWatchdogReceiver.class, getClass().getClassLoader());
  }

  @Override
  public SyncWatchdogReceiver get() {
    SyncWatchdogReceiver result = new SyncWatchdogReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SyncWatchdogReceiver object) {
    object.watchManager = watchManager.get();
  }
}
