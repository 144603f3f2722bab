/*
 * Provides LoginActivity instances and member injection to Dagger's object graph. attach asks the
 * linker for bindings for the Bluetooth wrapper, the playground manager and BasisActivity's own
 * members. injectMembers assigns the two fields from those bindings, then hands the object to the
 * BasisActivity members binding. get builds a new LoginActivity and injects it. attach must run
 * first, because the binding fields stay null until then.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

/**
 * A binding for {@link LoginActivity}
 */
public final class LoginActivity$$InjectAdapter
        extends Binding<LoginActivity>
        implements MembersInjector<LoginActivity>, Provider<LoginActivity> {

    private Binding<BluetoothManagerWrapper> bluetoothManagerWrapperBinding;
    private Binding<PlaygroundManager> playgroundManagerBinding;
    private Binding<BasisActivity> basisActivityBinding;


    // Constructors and initializers

    public LoginActivity$$InjectAdapter() {
        // The provide key is the class name and the members key is that name with a "members/"
        // prefix; false marks the binding as not a singleton.
        super("com.torbetec.android.basis.peak.activity.LoginActivity", "members/com.torbetec.android.basis.peak.activity.LoginActivity", false, LoginActivity.class);
    }


    // Injection methods

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(final Linker linker) {
        bluetoothManagerWrapperBinding = (Binding<BluetoothManagerWrapper>) linker.requestBinding("com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper", LoginActivity.class, getClass().getClassLoader());
        playgroundManagerBinding = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", LoginActivity.class, getClass().getClassLoader());
        basisActivityBinding = (Binding<BasisActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.BasisActivity", LoginActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void injectMembers(final LoginActivity object) {
        object.bluetoothManagerWrapper = bluetoothManagerWrapperBinding.get();
        object.playgroundManager = playgroundManagerBinding.get();
        // Superclass fields are filled after this class's own fields, through the BasisActivity
        // members binding.
        basisActivityBinding.injectMembers(object);
    }

    @Override
    public final LoginActivity get() {
        final LoginActivity result = new LoginActivity();
        injectMembers(result);
        return result;
    }

}
