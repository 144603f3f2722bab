/*
 * Connects WorkoutFragment to Dagger's object graph, supplying its one injected dependency, a
 * Transformer from ExerciseType to String. attach looks the binding up by the transformer's full
 * generic type name. injectMembers copies that binding's value into the fragment's
 * exerciseNameTransformer field. get builds a new fragment and injects it. attach must run before
 * the other two, because both read transformerBinding.
 */
package com.torbetec.android.basis.peak.fragments;

import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.Transformer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class WorkoutFragment$$InjectAdapter extends Binding<WorkoutFragment> implements MembersInjector<WorkoutFragment>, Provider<WorkoutFragment> {
  private Binding<Transformer<ExerciseType, String>> transformerBinding;

  public WorkoutFragment$$InjectAdapter() {
    // The first key is used to provide the type and the "members/" key to inject its members;
    // false means the binding is not a singleton.
    super("com.torbetec.android.basis.peak.fragments.WorkoutFragment", "members/com.torbetec.android.basis.peak.fragments.WorkoutFragment", false, WorkoutFragment.class);
  }
  
  @Override
  public void attach(Linker linker) {
    transformerBinding = (Binding<Transformer<ExerciseType, String>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.ui.ExerciseType, java.lang.String>", WorkoutFragment.class, getClass().getClassLoader());
  }
  
  @Override
  public void injectMembers(WorkoutFragment object) {
    object.exerciseNameTransformer = transformerBinding.get();
  }
  
  @Override
  public WorkoutFragment get() {
    WorkoutFragment result = new WorkoutFragment();
    injectMembers(result);
    return result;
  }
    
}
