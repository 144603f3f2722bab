/*
 * Dagger binding that supplies HabitPresenterFactory: the constructor registers the class's
 * provider and members keys, and get builds a fresh factory through its no-argument constructor
 * with nothing to inject.
 */
package com.torbetec.android.basis.peak.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HabitPresenterFactory$$InjectAdapter extends Binding<HabitPresenterFactory> implements Provider<HabitPresenterFactory> {

  public HabitPresenterFactory$$InjectAdapter() {
    // The false argument registers the binding as non-singleton, so each get call returns a new
    // instance.
    super("com.torbetec.android.basis.peak.factories.HabitPresenterFactory", "members/com.torbetec.android.basis.peak.factories.HabitPresenterFactory", false, com.torbetec.android.basis.peak.factories.HabitPresenterFactory.class);
  }

  @Override
  public HabitPresenterFactory get() {
    HabitPresenterFactory result = new HabitPresenterFactory();
    return result;
  }

}
