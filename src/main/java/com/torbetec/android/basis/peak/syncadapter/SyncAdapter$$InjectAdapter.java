package com.torbetec.android.basis.peak.syncadapter;

import com.torbetec.android.basis.peak.manager.PlaygroundManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

/**
 * A {@code Binding<SyncAdapter>} implementation which injects the annotated fields.
 */
public final class SyncAdapter$$InjectAdapter extends Binding<SyncAdapter> implements MembersInjector<SyncAdapter> {
  /**
   * Binding resolved in attach and used to fill SyncAdapter.playgroundManager.
   */
  private Binding<PlaygroundManager> playgroundManager;

  public SyncAdapter$$InjectAdapter() {
    super(null, "members/com.torbetec.android.basis.peak.syncadapter.SyncAdapter", NOT_SINGLETON, SyncAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", SyncAdapter.class, getClass().getClassLoader());
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields in the given instance,
   * recursively injecting any dependencies.
   */
  @Override
  public void injectMembers(SyncAdapter object) {
    // attach must have run first, or the binding is still null.
    object.playgroundManager = playgroundManager.get();
  }
}
