/*
 * Dagger binding for InteractiveShadyPChartFragment. attach asks the Linker for the comparator,
 * the JavascriptBridge and BasisFragment's members binding. injectMembers then fills the two
 * @Inject fields and lets the superclass binding inject the inherited members. get builds a
 * fragment with the no-argument constructor and injects it, so attach must have run first.
 */
package com.torbetec.android.basis.peak.fragments;

import com.torbetec.android.basis.peak.comparator.ActivityFeedExerciseComparator;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import intel.poc.JavascriptBridge;

import javax.inject.Provider;

/**
 * Injects members of {@link com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartFragment}
 */
public final class InteractiveShadyPChartFragment$$InjectAdapter extends Binding<InteractiveShadyPChartFragment>
    implements Provider<InteractiveShadyPChartFragment>, MembersInjector<InteractiveShadyPChartFragment> {
  private Binding<ActivityFeedExerciseComparator> comparatorBinding;
  private Binding<JavascriptBridge> javascriptBridgeBinding;
  private Binding<BasisFragment> fragmentBinding;

  public InteractiveShadyPChartFragment$$InjectAdapter() {
    // The two keys name the provided type and its members binding. false marks the binding as not
    // a singleton, so each get() returns a new instance.
    super("com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartFragment",
        "members/com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartFragment", false,
        InteractiveShadyPChartFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    comparatorBinding = (Binding<ActivityFeedExerciseComparator>) linker.requestBinding(
        "com.torbetec.android.basis.peak.comparator.ActivityFeedExerciseComparator", InteractiveShadyPChartFragment.class,
        getClass().getClassLoader());
    javascriptBridgeBinding = (Binding<JavascriptBridge>) linker.requestBinding("intel.poc.JavascriptBridge",
        InteractiveShadyPChartFragment.class, getClass().getClassLoader());
    // Only the superclass's members binding is requested, so inherited @Inject fields are filled
    // by BasisFragment's own binding instead of here.
    fragmentBinding = (Binding<BasisFragment>) linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment",
        InteractiveShadyPChartFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void injectMembers(InteractiveShadyPChartFragment object) {
    object.exerciseComparator = comparatorBinding.get();
    object.javascriptBridge = javascriptBridgeBinding.get();
    fragmentBinding.injectMembers(object);
  }

  @Override
  public InteractiveShadyPChartFragment get() {
    InteractiveShadyPChartFragment result = new InteractiveShadyPChartFragment();
    injectMembers(result);
    return result;
  }
}
