/*
 * Dagger adapter that builds and injects TimespanInteractiveChartFragment. attach resolves a
 * binding whose value is itself a Provider of Date, plus the members binding of BasisFragment.
 * injectMembers stores that provider on the fragment and then lets the superclass injector fill
 * the inherited fields; get constructs a fragment and injects it. attach has to run before the
 * other two, since both bindings are null until then.
 */
package com.torbetec.android.basis.peak.fragments;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Date;

import javax.inject.Provider;

/**
 * A Dagger adapter that injects the members of the fragment.
 */
public final class TimespanInteractiveChartFragment$$InjectAdapter extends Binding<TimespanInteractiveChartFragment>
    implements MembersInjector<TimespanInteractiveChartFragment>, Provider<TimespanInteractiveChartFragment> {
  private Binding<Provider<Date>> dateProvider;
  private Binding<BasisFragment> supertype;

  public TimespanInteractiveChartFragment$$InjectAdapter() {
    super("com.torbetec.android.basis.peak.fragments.TimespanInteractiveChartFragment", "members/com.torbetec.android.basis.peak.fragments.TimespanInteractiveChartFragment", false,
        TimespanInteractiveChartFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    dateProvider = (Binding<Provider<Date>>) linker.requestBinding("javax.inject.Provider<java.util.Date>", TimespanInteractiveChartFragment.class,
        getClass().getClassLoader());
    supertype = (Binding<BasisFragment>) linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment",
        TimespanInteractiveChartFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void injectMembers(TimespanInteractiveChartFragment fragment) {
    // get on this binding returns the Provider, not a Date, so the fragment can ask for a Date
    // whenever it needs one rather than holding one fixed at injection time.
    fragment.dateProvider = dateProvider.get();
    supertype.injectMembers(fragment);
  }

  @Override
  public TimespanInteractiveChartFragment get() {
    TimespanInteractiveChartFragment result = new TimespanInteractiveChartFragment();
    injectMembers(result);
    return result;
  }
}
