/*
 * Dagger binding that fills the activity's four @Inject fields and those of BasisActivity. attach
 * resolves each dependency from the Linker by its key string. injectMembers copies the current
 * value of each binding into the fields and then hands the object to the BasisActivity members
 * binding, and get builds a fresh instance and injects it. attach has to run before injectMembers
 * or get, since every binding field is null until then.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.manager.MediaControlManager;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding for {@link PlaygroundSettingsActivity}s members.
 *
 */
public final class PlaygroundSettingsActivity$$InjectAdapter extends Binding<PlaygroundSettingsActivity> implements MembersInjector<PlaygroundSettingsActivity>, Provider<PlaygroundSettingsActivity> {
  private Binding<PlaygroundManager> playgroundManager;
  private Binding<WatchManager> watchManager;
  private Binding<Bus> bus;
  private Binding<MediaControlManager> mediaControlManager;
  private Binding<BasisActivity> supertype;

  public PlaygroundSettingsActivity$$InjectAdapter() {
    // The first key names the type for providing instances, and the second, with the "members/"
    // prefix, names members injection; NOT_SINGLETON means every get builds a new activity.
    super("com.torbetec.android.basis.peak.activity.PlaygroundSettingsActivity", "members/com.torbetec.android.basis.peak.activity.PlaygroundSettingsActivity", NOT_SINGLETON, PlaygroundSettingsActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", PlaygroundSettingsActivity.class, getClass().getClassLoader());
    watchManager = (Binding<WatchManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.WatchManager", PlaygroundSettingsActivity.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PlaygroundSettingsActivity.class, getClass().getClassLoader());
    mediaControlManager = (Binding<MediaControlManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.MediaControlManager", PlaygroundSettingsActivity.class, getClass().getClassLoader());
    // Requested under a "members/" key, so the base class's fields are injected into this object
    // rather than a separate BasisActivity being provided.
    supertype = (Binding<BasisActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.BasisActivity", PlaygroundSettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void injectMembers(PlaygroundSettingsActivity object) {
    object.playgroundManager = playgroundManager.get();
    object.watchManager = watchManager.get();
    object.bus = bus.get();
    object.mediaControlManager = mediaControlManager.get();
    // The BasisActivity fields are injected after this class's own four fields are set.
    supertype.injectMembers(object);
  }

  @Override
  public final PlaygroundSettingsActivity get() {
    PlaygroundSettingsActivity result = new PlaygroundSettingsActivity();
    injectMembers(result);
    return result;
  }

}
