/*
 * Dagger binding that builds NotificationHandlerService and fills its bus field. attach must run
 * before injectMembers or get, because busBinding stays null until attach resolves the Bus binding
 * from the Linker. get creates the service with new, then passes it to injectMembers.
 */
package com.torbetec.android.basis.peak.service;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class NotificationHandlerService$$InjectAdapter extends Binding<NotificationHandlerService>
    implements MembersInjector<NotificationHandlerService>, Provider<NotificationHandlerService> {
  private Binding<Bus> busBinding;

  public NotificationHandlerService$$InjectAdapter() {
    // Passes the provide key, the members key, false for not-a-singleton, and the class that
    // requires the binding.
    super("com.torbetec.android.basis.peak.service.NotificationHandlerService", "members/com.torbetec.android.basis.peak.service.NotificationHandlerService", false, NotificationHandlerService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The Bus dependency is looked up by its class name string, and NotificationHandlerService is
    // named as the type that requires it.
    busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", NotificationHandlerService.class, getClass().getClassLoader());
  }

  @Override
  public void injectMembers(NotificationHandlerService object) {
    object.bus = busBinding.get();
  }

  @Override
  public NotificationHandlerService get() {
    NotificationHandlerService result = new NotificationHandlerService();
    injectMembers(result);
    return result;
  }
}
