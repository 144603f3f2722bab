/*
 * Wires DashboardFragment into the Dagger object graph. attach resolves one binding per injected
 * field, keyed by the field's fully qualified type name, plus a members binding for BasisFragment.
 * injectMembers asks each binding for a value and stores it in the fragment's package-visible
 * field, then hands the same object to the BasisFragment binding. get builds a fresh fragment with
 * the no-argument constructor and runs the same injection. Every binding field is null until
 * attach has run, so the linker must call attach before get or injectMembers.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Handler;

import com.torbetec.android.basis.peak.adapters.PartialActivityHighlightsAdapter;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.service.HighlightService;
import com.torbetec.android.basis.peak.service.JobStatusService;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.service.SummaryService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class DashboardFragment$$InjectAdapter extends Binding<DashboardFragment> implements MembersInjector<DashboardFragment>, Provider<DashboardFragment> {
  /**
   * Binds a Provider rather than a Date, so the fragment asks for the date each time it needs one
   * instead of fixing it at injection time.
   */
  private Binding<Provider<Date>> currentDateProvider;
  private Binding<Handler> handler;
  private Binding<ExecutorService> executor;
  private Binding<UserService> userService;
  private Binding<HabitService> habitService;
  private Binding<SummaryService> summaryService;
  private Binding<HighlightService> highlightService;
  private Binding<StatusService> statusService;
  private Binding<JobStatusService> jobStatusService;
  private Binding<PartialActivityHighlightsAdapter> highlightsAdapter;
  private Binding<HabitPresenterFactory> habitPresenterFactory;
  private Binding<PersistentWrapper> persistentWrapper;
  /**
   * Injects the fields declared on BasisFragment, which this adapter does not set itself.
   */
  private Binding<BasisFragment> supertype;

  public DashboardFragment$$InjectAdapter() {
    // The first key serves Provider requests and the second serves members-only injection.
    // NOT_SINGLETON makes every get call build a new fragment.
    super("com.torbetec.android.basis.peak.fragments.DashboardFragment", "members/com.torbetec.android.basis.peak.fragments.DashboardFragment", NOT_SINGLETON, DashboardFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names DashboardFragment as the class that needs the binding and loads types
    // through this adapter's class loader.
    currentDateProvider = (Binding<Provider<Date>>)linker.requestBinding("javax.inject.Provider<java.util.Date>", DashboardFragment.class, getClass().getClassLoader());
    handler = (Binding<Handler>)linker.requestBinding("android.os.Handler", DashboardFragment.class, getClass().getClassLoader());
    executor = (Binding<ExecutorService>)linker.requestBinding("java.util.concurrent.ExecutorService", DashboardFragment.class, getClass().getClassLoader());
    userService = (Binding<UserService>)linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", DashboardFragment.class, getClass().getClassLoader());
    habitService = (Binding<HabitService>)linker.requestBinding("com.torbetec.android.basis.peak.service.HabitService", DashboardFragment.class, getClass().getClassLoader());
    summaryService = (Binding<SummaryService>)linker.requestBinding("com.torbetec.android.basis.peak.service.SummaryService", DashboardFragment.class, getClass().getClassLoader());
    highlightService = (Binding<HighlightService>)linker.requestBinding("com.torbetec.android.basis.peak.service.HighlightService", DashboardFragment.class, getClass().getClassLoader());
    statusService = (Binding<StatusService>)linker.requestBinding("com.torbetec.android.basis.peak.service.StatusService", DashboardFragment.class, getClass().getClassLoader());
    jobStatusService = (Binding<JobStatusService>)linker.requestBinding("com.torbetec.android.basis.peak.service.JobStatusService", DashboardFragment.class, getClass().getClassLoader());
    highlightsAdapter = (Binding<PartialActivityHighlightsAdapter>)linker.requestBinding("com.torbetec.android.basis.peak.adapters.PartialActivityHighlightsAdapter", DashboardFragment.class, getClass().getClassLoader());
    habitPresenterFactory = (Binding<HabitPresenterFactory>)linker.requestBinding("com.torbetec.android.basis.peak.factories.HabitPresenterFactory", DashboardFragment.class, getClass().getClassLoader());
    persistentWrapper = (Binding<PersistentWrapper>)linker.requestBinding("com.torbetec.android.basis.peak.wrappers.PersistentWrapper", DashboardFragment.class, getClass().getClassLoader());
    // Uses the members key with mustHaveInjections false, so BasisFragment is accepted even if it
    // declares no injected fields of its own.
    supertype = (Binding<BasisFragment>)linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment", DashboardFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DashboardFragment>}.
   */
  @Override
  public DashboardFragment get() {
    // Constructs with the no-argument constructor; every dependency arrives afterwards through
    // field injection.
    DashboardFragment result = new DashboardFragment();
    // Delegates to injectMembers so a constructed fragment and one injected in place receive
    // exactly the same fields.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code Provider<DashboardFragment>}.
   */
  @Override
  public void injectMembers(DashboardFragment object) {
    // Each get call here asks the linked binding for its value at injection time, in declaration
    // order.
    object.currentDateProvider = currentDateProvider.get();
    object.handler = handler.get();
    object.executor = executor.get();
    object.userService = userService.get();
    object.habitService = habitService.get();
    object.summaryService = summaryService.get();
    object.highlightService = highlightService.get();
    object.statusService = statusService.get();
    object.jobStatusService = jobStatusService.get();
    object.highlightsAdapter = highlightsAdapter.get();
    object.habitPresenterFactory = habitPresenterFactory.get();
    object.persistentWrapper = persistentWrapper.get();
    // Superclass fields are filled last, after all of DashboardFragment's own fields.
    supertype.injectMembers(object);
  }
}
