/*
 * Dagger binding for the chart-with-summary fragment that resolves its five injected dependencies
 * from a linker and assigns them to the fragment's fields. attach must run first, requesting each
 * binding by key. injectMembers then reads every binding and finally lets the BasisFragment
 * binding inject the inherited fields. get builds a fresh fragment and injects it the same way.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Handler;

import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.UserService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import intel.poc.JavascriptBridge;

import javax.inject.Provider;

public final class InteractiveShadyPChartWithSummaryFragment$$InjectAdapter
    extends Binding<InteractiveShadyPChartWithSummaryFragment>
    implements Provider<InteractiveShadyPChartWithSummaryFragment>, MembersInjector<InteractiveShadyPChartWithSummaryFragment> {
  private Binding<Handler> handler;
  private Binding<ActivityService> activityService;
  private Binding<ChartDataService> chartDataService;
  private Binding<UserService> userService;
  private Binding<JavascriptBridge> mJavascriptBridge;
  private Binding<BasisFragment> supertype;

  /**
   * The false flag marks the binding as not a singleton, matching get, which builds a new fragment
   * on every call.
   */
  public InteractiveShadyPChartWithSummaryFragment$$InjectAdapter() {
    super("com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartWithSummaryFragment", "members/com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartWithSummaryFragment", false, InteractiveShadyPChartWithSummaryFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names, resolved with this adapter's own class loader.
    handler = (Binding<Handler>) linker.requestBinding("android.os.Handler", InteractiveShadyPChartWithSummaryFragment.class, getClass().getClassLoader());
    activityService = (Binding<ActivityService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ActivityService", InteractiveShadyPChartWithSummaryFragment.class, getClass().getClassLoader());
    chartDataService = (Binding<ChartDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ChartDataService", InteractiveShadyPChartWithSummaryFragment.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", InteractiveShadyPChartWithSummaryFragment.class, getClass().getClassLoader());
    mJavascriptBridge = (Binding<JavascriptBridge>) linker.requestBinding("intel.poc.JavascriptBridge", InteractiveShadyPChartWithSummaryFragment.class, getClass().getClassLoader());
    // The members key asks only for BasisFragment's field injection, which injectMembers applies
    // last.
    supertype = (Binding<BasisFragment>) linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment", InteractiveShadyPChartWithSummaryFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public InteractiveShadyPChartWithSummaryFragment get() {
    InteractiveShadyPChartWithSummaryFragment result = new InteractiveShadyPChartWithSummaryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns the package-visible fields directly, asking each binding for an instance; all bindings
   * must already be attached.
   */
  @Override
  public void injectMembers(InteractiveShadyPChartWithSummaryFragment object) {
    object.handler = handler.get();
    object.activityService = activityService.get();
    object.chartDataService = chartDataService.get();
    object.userService = userService.get();
    object.mJavascriptBridge = mJavascriptBridge.get();
    supertype.injectMembers(object);
  }
}
