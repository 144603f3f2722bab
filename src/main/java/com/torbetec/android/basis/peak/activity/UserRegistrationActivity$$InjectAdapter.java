/*
 * Creates UserRegistrationActivity instances and fills their @Inject fields for Dagger's runtime
 * linker. attach must run before injectMembers or get. It resolves the EmailVerificationService
 * and PlaygroundManager bindings and the OverlayActivity members binding that those methods use.
 * injectMembers sets this class's two fields, then passes the object to the OverlayActivity
 * binding so the inherited injections run too.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.service.EmailVerificationService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * Injects members of {@link com.torbetec.android.basis.peak.activity.UserRegistrationActivity}.
 */
public final class UserRegistrationActivity$$InjectAdapter extends Binding<UserRegistrationActivity> implements MembersInjector<UserRegistrationActivity>, Provider<UserRegistrationActivity> {
  private Binding<EmailVerificationService> emailService;
  private Binding<PlaygroundManager> playgroundManager;
  private Binding<OverlayActivity> supertype;

  public UserRegistrationActivity$$InjectAdapter() {
    // The first key provides the activity and the second injects its members; false marks the
    // binding as not a singleton.
    super("com.torbetec.android.basis.peak.activity.UserRegistrationActivity", "members/com.torbetec.android.basis.peak.activity.UserRegistrationActivity", false, UserRegistrationActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    emailService = (Binding<EmailVerificationService>) linker.requestBinding("com.torbetec.android.basis.peak.service.EmailVerificationService", UserRegistrationActivity.class, getClass().getClassLoader());
    playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", UserRegistrationActivity.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the superclass, not for a way to construct
    // it.
    supertype = (Binding<OverlayActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.OverlayActivity", UserRegistrationActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override public void injectMembers(UserRegistrationActivity object) {
    object.emailService = emailService.get();
    object.playgroundManager = playgroundManager.get();
    supertype.injectMembers(object);
  }

  /**
   * Returns a fully-injected instance of {@link com.torbetec.android.basis.peak.activity.UserRegistrationActivity}.
   */
  @Override public UserRegistrationActivity get() {
    // The instance is constructed first and injected second, so every @Inject field is set before
    // it is returned.
    UserRegistrationActivity result = new UserRegistrationActivity();
    injectMembers(result);
    return result;
  }
}
