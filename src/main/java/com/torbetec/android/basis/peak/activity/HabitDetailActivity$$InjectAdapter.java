/*
 * Dagger binding for HabitDetailActivity. attach looks up a binding for each injected field by its
 * key. injectMembers copies their values into the activity and then runs BasisActivity's member
 * injection. get constructs a new instance and injects it the same way. attach must run before
 * injectMembers or get, because every binding field is null until then.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.service.HabitService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Date;

import javax.inject.Provider;

/**
 * Binding that provides a HabitDetailActivity and injects its members.
 */
public final class HabitDetailActivity$$InjectAdapter extends Binding<HabitDetailActivity> implements MembersInjector<HabitDetailActivity>, Provider<HabitDetailActivity>
{
    private Binding<HabitService> habitService;
    private Binding<HabitPresenterFactory> habitPresenterFactory;
    private Binding<Provider<Date>> dateProvider;
    private Binding<WatchManager> watchManager;
    private Binding<Bus> bus;
    private Binding<BasisActivity> basisActivityBinding;
    public HabitDetailActivity$$InjectAdapter()
    {
        // The first key is the provide key, and the second is the members key used when an
        // existing activity is injected in place. false marks the binding as not a singleton.
        super("com.torbetec.android.basis.peak.activity.HabitDetailActivity", "members/com.torbetec.android.basis.peak.activity.HabitDetailActivity", false, HabitDetailActivity.class);
    }

    @Override
    public void attach(Linker linker)
    {
        habitService = (Binding<HabitService>) linker.requestBinding("com.torbetec.android.basis.peak.service.HabitService", HabitDetailActivity.class, getClass().getClassLoader());
        habitPresenterFactory = (Binding<HabitPresenterFactory>) linker.requestBinding("com.torbetec.android.basis.peak.factories.HabitPresenterFactory", HabitDetailActivity.class, getClass().getClassLoader());
        // The key names Provider<Date> itself, so the field receives a provider and each
        // dateProvider.get() in the activity asks the graph for a Date.
        dateProvider = (Binding<Provider<Date>>) linker.requestBinding("javax.inject.Provider<java.util.Date>", HabitDetailActivity.class, getClass().getClassLoader());
        watchManager = (Binding<WatchManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.WatchManager", HabitDetailActivity.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HabitDetailActivity.class, getClass().getClassLoader());
        // Requested by the members key, so BasisActivity's own fields get injected rather than a
        // BasisActivity instance being provided.
        basisActivityBinding = (Binding<BasisActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.BasisActivity", HabitDetailActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void injectMembers(HabitDetailActivity object)
    {
        object.habitService = habitService.get();
        object.habitPresenterFactory = habitPresenterFactory.get();
        object.dateProvider = dateProvider.get();
        object.watchManager = watchManager.get();
        object.bus = bus.get();
        // The superclass fields are injected after this class's fields, on the same object.
        basisActivityBinding.injectMembers(object);
    }

    @Override
    public HabitDetailActivity get()
    {
        HabitDetailActivity result = new HabitDetailActivity();
        injectMembers(result);
        return result;
    }
}
