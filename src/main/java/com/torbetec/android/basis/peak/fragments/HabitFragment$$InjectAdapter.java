/*
 * Dagger binding that supplies HabitFragment instances and fills their @Inject fields. attach runs
 * first and looks up one binding per field by its key string, plus the members binding of
 * BasisFragment. injectFields then pulls a value from each binding and finally lets the
 * BasisFragment binding fill the inherited fields. Both injectMembers, for an existing fragment,
 * and get, for a new one, go through injectFields, so attach must run before either; otherwise
 * every binding is still null.
 */
package com.torbetec.android.basis.peak.fragments;

import android.content.res.Resources;
import android.os.Handler;

import com.torbetec.android.basis.peak.adapters.HabitsListAdapter;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.service.UserService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class HabitFragment$$InjectAdapter extends Binding<HabitFragment>
    implements MembersInjector<HabitFragment>, Provider<HabitFragment> {
  /**
   * One binding per injected field of HabitFragment; the last one covers the fields declared in
   * BasisFragment.
   */
  private Binding<Provider<Date>> dateProviderBinding;
  private Binding<StatusService> statusServiceBinding;
  private Binding<Resources> resourcesBinding;
  private Binding<HabitService> habitServiceBinding;
  private Binding<UserService> userServiceBinding;
  private Binding<ExecutorService> executorServiceBinding;
  private Binding<Handler> handlerBinding;
  private Binding<HabitsListAdapter> habitsAdapterBinding;
  private Binding<BasisFragment> basisFragmentBinding;

  public HabitFragment$$InjectAdapter() {
    // Registers both the provide key and the members/ key for HabitFragment; the false flag marks
    // it as not a singleton, so get builds a new fragment on each call.
    super("com.torbetec.android.basis.peak.fragments.HabitFragment", "members/com.torbetec.android.basis.peak.fragments.HabitFragment", false,
          HabitFragment.class);
  }
  @Override
  public void attach(Linker linker) {
    // Keys must match exactly the ones bound in the object graph, including the generic form used
    // for Provider<Date>.
    dateProviderBinding = (Binding<Provider<Date>>)linker.requestBinding("javax.inject.Provider<java.util.Date>", HabitFragment.class,
                                                                         this.getClass().getClassLoader());
    statusServiceBinding = (Binding<StatusService>)linker.requestBinding("com.torbetec.android.basis.peak.service.StatusService", HabitFragment.class,
                                                                         this.getClass().getClassLoader());
    resourcesBinding = (Binding<Resources>)linker.requestBinding("android.content.res.Resources", HabitFragment.class, this.getClass().getClassLoader());
    habitServiceBinding = (Binding<HabitService>)linker.requestBinding("com.torbetec.android.basis.peak.service.HabitService", HabitFragment.class,
                                                                       this.getClass().getClassLoader());
    userServiceBinding = (Binding<UserService>)linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", HabitFragment.class,
                                                                     this.getClass().getClassLoader());
    executorServiceBinding = (Binding<ExecutorService>)linker.requestBinding("java.util.concurrent.ExecutorService", HabitFragment.class,
                                                                             this.getClass().getClassLoader());
    handlerBinding = (Binding<Handler>)linker.requestBinding("android.os.Handler", HabitFragment.class, this.getClass().getClassLoader());
    habitsAdapterBinding = (Binding<HabitsListAdapter>)linker.requestBinding("com.torbetec.android.basis.peak.adapters.HabitsListAdapter", HabitFragment.class,
                                                                             this.getClass().getClassLoader());
    // Requests only the members binding of the superclass, with two extra flags, so
    // BasisFragment's fields are injected without needing a way to construct one.
    basisFragmentBinding = (Binding<BasisFragment>)linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment", HabitFragment.class,
                                                                         this.getClass().getClassLoader(), false, true);
  }

  @Override
  public void injectMembers(HabitFragment object) {
    injectFields(object);
  }

  @Override
  public HabitFragment get() {
    // Uses the no-argument constructor and then injects, so the fragment has its services before
    // any lifecycle call.
    HabitFragment fragment = new HabitFragment();
    injectFields(fragment);
    return fragment;
  }

  private void injectFields(HabitFragment fragment) {
                fragment.todayProvider = dateProviderBinding.get();
                                            fragment.statusService = statusServiceBinding.get();
                                            fragment.resources = resourcesBinding.get();
                                            fragment.habitService = habitServiceBinding.get();
                                            fragment.userService = userServiceBinding.get();
                                            fragment.executorService = executorServiceBinding.get();
                                            fragment.handler = handlerBinding.get();
                                            fragment.habitsAdapter = habitsAdapterBinding.get();
    
              // Superclass fields are set after this class's own fields.
              basisFragmentBinding.injectMembers(fragment);
  }

}
