/*
 * Creates and fills the notification settings activity for the Dagger 1 object graph. attach looks
 * up the two bindings it needs when the linker runs. get builds a new instance and passes it to
 * injectMembers, which sets the injected field and then hands the same object to the parent
 * class's members binding.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.manager.PlaygroundManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * Serves as both provider and members injector, so the graph can create the activity or fill one
 * the platform has already created.
 */
public final class SettingsNotificationsActivity$$InjectAdapter extends Binding<SettingsNotificationsActivity> implements MembersInjector<SettingsNotificationsActivity>, Provider<SettingsNotificationsActivity> {
  private Binding<PlaygroundManager> playgroundManager;
  private Binding<BasisActivity> supertype;

  public SettingsNotificationsActivity$$InjectAdapter() {
    // The first key is the key used to provide the type. The members/ key is the one used for
    // field injection, and false marks the binding as not a singleton.
    super("com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity", "members/com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity", false, SettingsNotificationsActivity.class);
  }

  @Override public void attach(Linker linker) {
    playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", SettingsNotificationsActivity.class, getClass().getClassLoader());
    supertype = (Binding<BasisActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.BasisActivity", SettingsNotificationsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public SettingsNotificationsActivity get() {
    SettingsNotificationsActivity result = new SettingsNotificationsActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SettingsNotificationsActivity object) {
    object.playgroundManager = playgroundManager.get();
    supertype.injectMembers(object);
  }

}
