/*
 * Lets Dagger build HabitTransformer. attach asks the linker for the Transformer<String,
 * Habit.Type> binding, and get passes that binding's value to the constructor, so attach must run
 * before get.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Transformer;

import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding representation of the {@link HabitTransformer}.
 */
public final class HabitTransformer$$InjectAdapter extends Binding<HabitTransformer>
  implements Provider<HabitTransformer> {
  private Binding<Transformer<String, Habit.Type>> typeTransformerBinding;

  public HabitTransformer$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag of false (so
    // each get returns a new instance) and the class that requires the binding.
    super("com.torbetec.android.basis.peak.data.transformer.HabitTransformer",
        "members/com.torbetec.android.basis.peak.data.transformer.HabitTransformer", false,
        HabitTransformer.class);
  }

  @Override public void attach(Linker linker) {
    typeTransformerBinding =
        (Binding<Transformer<String, Habit.Type>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<java.lang.String, com.torbetec.android.basis.peak.data.ui.Habit$Type>",
            HabitTransformer.class, getClass().getClassLoader());
  }

  @Override public HabitTransformer get() {
    return new HabitTransformer(typeTransformerBinding.get());
  }
}
