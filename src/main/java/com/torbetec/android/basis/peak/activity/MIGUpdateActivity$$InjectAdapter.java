/*
 * Wires the injected dependencies of a MIGUpdateActivity through Dagger's runtime binding model.
 * The linker calls attach first. It resolves one binding for each injected field, plus a members
 * binding for the BasisActivity superclass. Only after that may get or injectMembers run, because
 * both dereference those bindings. get builds an instance with the no-argument constructor and
 * hands it to injectMembers. injectMembers copies each dependency into the activity's
 * package-visible fields and then lets the superclass binding fill the inherited ones.
 */
package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.FirmwareUpdateManager;
import com.torbetec.android.basis.peak.ReconnectManager;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.gatt.IGattClient;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<MIGUpdateActivity>}, which is an implementation of a {@code Provider<MIGUpdateActivity>} that can provide
 * members injection as well.
 */
public final class MIGUpdateActivity$$InjectAdapter extends Binding<MIGUpdateActivity>
implements MembersInjector<MIGUpdateActivity>, Provider<MIGUpdateActivity> {
	private Binding<BGRequestManager> requestManagerBinding;
	private Binding<ExecutorService> executorBinding;
	private Binding<ReconnectManager> reconnectManagerBinding;
	private Binding<FirmwareUpdateManager> firmwareManagerBinding;
	private Binding<IGattClient> gattClientBinding;
	private Binding<Bus> busBinding;
	private Binding<BGDeviceManager> deviceManagerBinding;
	private Binding<BasisActivity> activityBinding;

	/**
	 * Creates a new binding to {@link MIGUpdateActivity}, which
	 * can inject its members and provide an instance of
	 * {@code MIGUpdateActivity}.
	 */
	public MIGUpdateActivity$$InjectAdapter() {
		// The first key is the provider key and the second the members-injection key. The false
		// flag marks the binding as not a singleton, so each get call builds a new activity.
		super("com.torbetec.android.basis.peak.activity.MIGUpdateActivity", "members/com.torbetec.android.basis.peak.activity.MIGUpdateActivity", false, MIGUpdateActivity.class);
	}

	/**
	 * Requests the bindings this adapter depends on.
	 */
	@Override
	public void attach(Linker linker) {
		// Each request names the dependency by its fully qualified key. It passes
		// MIGUpdateActivity as the requester, so a missing binding is reported against this class.
		requestManagerBinding = (Binding<BGRequestManager>) linker.requestBinding("com.torbetec.android.ble.BGRequestManager", MIGUpdateActivity.class, getClass().getClassLoader());
		executorBinding = (Binding<ExecutorService>) linker.requestBinding("java.util.concurrent.ExecutorService", MIGUpdateActivity.class, getClass().getClassLoader());
		reconnectManagerBinding = (Binding<ReconnectManager>) linker.requestBinding("com.torbetec.android.basis.peak.ReconnectManager", MIGUpdateActivity.class, getClass().getClassLoader());
		firmwareManagerBinding = (Binding<FirmwareUpdateManager>) linker.requestBinding("com.torbetec.android.basis.peak.FirmwareUpdateManager", MIGUpdateActivity.class, getClass().getClassLoader());
		gattClientBinding = (Binding<IGattClient>) linker.requestBinding("com.torbetec.android.ble.gatt.IGattClient", MIGUpdateActivity.class, getClass().getClassLoader());
		busBinding = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MIGUpdateActivity.class, getClass().getClassLoader());
		deviceManagerBinding = (Binding<BGDeviceManager>) linker.requestBinding("com.torbetec.android.ble.BGDeviceManager", MIGUpdateActivity.class, getClass().getClassLoader());
		// The superclass is requested by its members key with mustHaveInjections set to false, so
		// linking still succeeds if BasisActivity declares no injected fields of its own.
		activityBinding = (Binding<BasisActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.BasisActivity", MIGUpdateActivity.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Returns a new instance with its members injected.
	 */
	@Override
	public MIGUpdateActivity get() {
		MIGUpdateActivity result = new MIGUpdateActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the {@code @Inject} annotated fields in the given instance.
	 */
	@Override
	public void injectMembers(MIGUpdateActivity object) {
		// Every binding field is null until attach has run, so calling this earlier ends in a
		// NullPointerException on the first line.
		object.requestManager = requestManagerBinding.get();
		object.executor = executorBinding.get();
		object.reconnectManager = reconnectManagerBinding.get();
		object.firmwareUpdateManager = firmwareManagerBinding.get();
		object.gattClient = gattClientBinding.get();
		object.bus = busBinding.get();
		object.deviceManager = deviceManagerBinding.get();
		// The inherited fields are filled last, through the superclass members binding, after all
		// of this class's own fields are set.
		activityBinding.injectMembers(object);
	}

}
