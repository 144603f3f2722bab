/*
 * Lets Dagger's linker build and fill in a FeedDetailStaticChartDialogFragment. attach resolves
 * one binding per injected field type, plus a members-only binding for the BasisDialogFragment
 * superclass. get creates a fragment with its no-argument constructor and hands it to
 * injectMembers. injectMembers copies each binding's current value into the matching fragment
 * field and then lets the superclass binding fill inherited fields. attach must run before get or
 * injectMembers, because every binding field is null until then.
 */
package com.torbetec.android.basis.peak.fragments;

import android.content.res.Resources;
import android.os.Handler;

import com.torbetec.android.basis.peak.chart.ChartViewInterface;
import com.torbetec.android.basis.peak.chart.StaticChartRenderer;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.Transformer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * Dependency injector for the {@link FeedDetailStaticChartDialogFragment}.
 * 
 */
public final class FeedDetailStaticChartDialogFragment$$InjectAdapter extends Binding<FeedDetailStaticChartDialogFragment> implements Provider<FeedDetailStaticChartDialogFragment>, MembersInjector<FeedDetailStaticChartDialogFragment> {
  /**
   * Each binding field is set only by attach and supplies one injected member; all are null before
   * linking.
   */
  private Binding<Resources> resources;
  private Binding<Handler> handler;
  private Binding<ChartDataService> chartDataService;
  private Binding<ChartViewInterface> chartView;
  private Binding<Transformer<ExerciseType, String>> exerciseTypeTransformer;
  private Binding<StaticChartRenderer> staticChartRenderer;
  private Binding<UserService> userService;
  private Binding<PlaygroundManager> playgroundManager;
  /**
   * Binding for the superclass's injectable members, used only to inject fields, never to
   * construct.
   */
  private Binding<BasisDialogFragment> supertype;

  public FeedDetailStaticChartDialogFragment$$InjectAdapter() {
    // The first key is the provide key and the second is the members-injection key; false means
    // the binding is not a singleton, so each get call yields a new fragment.
    super("com.torbetec.android.basis.peak.fragments.FeedDetailStaticChartDialogFragment", "members/com.torbetec.android.basis.peak.fragments.FeedDetailStaticChartDialogFragment", false, FeedDetailStaticChartDialogFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    // Keys are fully qualified type names; the fragment class is passed as the requirer for error
    // reporting, and this adapter's class loader loads the type.
    resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    handler = (Binding<Handler>) linker.requestBinding("android.os.Handler", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    chartDataService = (Binding<ChartDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ChartDataService", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    chartView = (Binding<ChartViewInterface>) linker.requestBinding("com.torbetec.android.basis.peak.chart.ChartViewInterface", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    // The key includes the type arguments, so only a binding for Transformer<ExerciseType, String>
    // satisfies it.
    exerciseTypeTransformer = (Binding<Transformer<ExerciseType, String>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.ui.ExerciseType, java.lang.String>", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    staticChartRenderer = (Binding<StaticChartRenderer>) linker.requestBinding("com.torbetec.android.basis.peak.chart.StaticChartRenderer", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader());
    // The "members/" prefix asks for field injection only; passing false for mustHaveInjections
    // lets the superclass have no injectable fields without failing the link.
    supertype = (Binding<BasisDialogFragment>) linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisDialogFragment", FeedDetailStaticChartDialogFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final FeedDetailStaticChartDialogFragment get() {
    FeedDetailStaticChartDialogFragment result = new FeedDetailStaticChartDialogFragment();
    // Because get delegates to injectMembers, a fragment from this provider has all its
    // dependencies set before it is returned.
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(FeedDetailStaticChartDialogFragment object) {
    // Each value is fetched from its binding at injection time, so whether instances are shared
    // depends on how those bindings are scoped.
    object.resources = resources.get();
    object.handler = handler.get();
    object.chartDataService = chartDataService.get();
    object.chartView = chartView.get();
    object.exerciseTypeTransformer = exerciseTypeTransformer.get();
    object.staticChartRenderer = staticChartRenderer.get();
    object.userService = userService.get();
    object.playgroundManager = playgroundManager.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
