/*
 * Dagger binding that builds an AddHabitActivity or fills an existing one with its injected
 * dependencies. attach must run first: it looks up one binding per injected field, plus the
 * members binding of BasisActivity. Both get and injectMembers then go through injectFields.
 * injectFields sets the seven fields from their bindings, then passes the object to the superclass
 * binding so the @Inject fields of BasisActivity are filled as well.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;

import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.service.HabitService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A {@code dagger.Binding} implementation of
 * com.torbetec.android.basis.peak.activity.AddHabitActivity.  This binding is
 * a {@link dagger.MembersInjector} and a {@link Provider}.
 *
 */
public final class AddHabitActivity$$InjectAdapter extends Binding<AddHabitActivity>
    implements MembersInjector<AddHabitActivity>,
        Provider<AddHabitActivity>
{
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private Binding<Date>
        dateBinding;
    private Binding<Resources>
        resourcesBinding;
    private Binding<Handler>
        handlerBinding;
    private Binding<ExecutorService>
        executorBinding;
    private Binding<HabitService>
        habitServiceBinding;
    private Binding<LayoutInflater>
        layoutInflaterBinding;
    private Binding<HabitPresenterFactory>
        habitPresenterFactoryBinding;
    private Binding<BasisActivity>
        activityBinding;


    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * Public injection constructor for Dagger.
     */
    public AddHabitActivity$$InjectAdapter() {
        // The first key lets this binding provide the type, and the "members/" key lets it inject
        // an existing instance. NOT_SINGLETON means every get call builds a new activity and the
        // result is not cached.
        super(
                "com.torbetec.android.basis.peak.activity.AddHabitActivity",
                "members/com.torbetec.android.basis.peak.activity.AddHabitActivity",
                NOT_SINGLETON,
            AddHabitActivity.class);

    }

    /**
     * Called by the Dagger framework to retrieve the dependencies of this binding.
     */
    @Override
    public final void attach(Linker linker) {
        // Every binding field stays null until attach runs, so injectFields would fail on an
        // adapter that was never attached.
        dateBinding =
            (Binding<Date>)linker.requestBinding("java.util.Date", AddHabitActivity.class, getClass().getClassLoader());
        resourcesBinding =
            (Binding<Resources>)linker.requestBinding("android.content.res.Resources", AddHabitActivity.class, getClass().getClassLoader());
        handlerBinding =
            (Binding<Handler>)linker.requestBinding("android.os.Handler", AddHabitActivity.class, getClass().getClassLoader());
        executorBinding =
            (Binding<ExecutorService>)linker.requestBinding("java.util.concurrent.ExecutorService", AddHabitActivity.class, getClass().getClassLoader());
        habitServiceBinding =
            (Binding<HabitService>)linker.requestBinding("com.torbetec.android.basis.peak.service.HabitService", AddHabitActivity.class, getClass().getClassLoader());
        layoutInflaterBinding =
            (Binding<LayoutInflater>)linker.requestBinding("android.view.LayoutInflater", AddHabitActivity.class, getClass().getClassLoader());
        habitPresenterFactoryBinding =
            (Binding<HabitPresenterFactory>)linker.requestBinding("com.torbetec.android.basis.peak.factories.HabitPresenterFactory", AddHabitActivity.class, getClass().getClassLoader());
        // This asks for the members binding of the superclass rather than a provider, because the
        // object already exists and only its BasisActivity fields need filling.
        activityBinding =
            (Binding<BasisActivity>)linker.requestBinding("members/com.torbetec.android.basis.peak.activity.BasisActivity", AddHabitActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Inject dependencies into {@link com.torbetec.android.basis.peak.activity.AddHabitActivity} for Dagger
     *
     * @param object Fully constructed object
     */
    @Override
    public final void injectMembers(AddHabitActivity object) {
        // The activity has already been built by the system, so only the fields are set here.
        injectFields(object);
    }

    // -------------------------------------------------------------------------
    // Provide-related methods
    // -------------------------------------------------------------------------

    /**
     * Called by the Dagger framework to construct a new instance of the requested class
     */
    @Override
    public final AddHabitActivity get() {
        // The no-argument constructor is used, and every dependency arrives afterwards through the
        // fields.
        AddHabitActivity result = new AddHabitActivity();
        injectFields(result);

        return result;
    }

    /**
     * Called by the {@link #injectMembers(AddHabitActivity)} method
     * or the {@link #get()} method in order to inject the fields
     */
    private void injectFields(AddHabitActivity object) {
        // Set our dependencies
        object.date = dateBinding.get();
        object.resources = resourcesBinding.get();
        object.handler = handlerBinding.get();
        object.executor = executorBinding.get();
        object.habitService = habitServiceBinding.get();
        object.layoutInflater = layoutInflaterBinding.get();
        object.habitPresenterFactory = habitPresenterFactoryBinding.get();
        // Superclass members are injected after this class's own seven fields have been set.
        activityBinding.injectMembers(object);
    }
}
