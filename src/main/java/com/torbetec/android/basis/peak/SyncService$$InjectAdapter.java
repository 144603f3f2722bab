package com.torbetec.android.basis.peak;

import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.gatt.IGattClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A {@code Binding<SyncService>} implementation which satisfies JIT
 * bindings for types annotated with {@code @Inject}.
 * @generated 
 */
public final class SyncService$$InjectAdapter extends Binding<SyncService>
        implements MembersInjector<SyncService>, Provider<SyncService> {
        private Binding<ExecutorService> $executor;
        private Binding<BluetoothManagerWrapper> $bluetoothManagerWrapper;
        private Binding<BGRequestManager> $requestManager;
        private Binding<BGDeviceManager> $deviceManager;
        private Binding<FirmwareUpdateManager> $firmwareUpdateManager;
        private Binding<IGattClient> $gattClient;

        /** @generated */
        public SyncService$$InjectAdapter() {
                super("com.torbetec.android.basis.peak.SyncService", "members/com.torbetec.android.basis.peak.SyncService", false, SyncService.class);
        }

        /**
         * Attach method called during Injector creation. During this phase we need to
         * resolve all dependent bindings.
         *
         * @see dagger.internal.Binding#attach(Linker)
         */
        @Override
        @SuppressWarnings("unchecked")
        public void attach(Linker linker) {
                $executor = (Binding<ExecutorService>) linker.requestBinding(
                        "@javax.inject.Named(value=syncServiceExecutor)/java.util.concurrent.ExecutorService",
                        SyncService.class, getClass().getClassLoader());
                $bluetoothManagerWrapper = (Binding<BluetoothManagerWrapper>) linker.requestBinding(
                        "com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper",
                        SyncService.class, getClass().getClassLoader());
                $requestManager = (Binding<BGRequestManager>) linker.requestBinding(
                        "com.torbetec.android.ble.BGRequestManager",
                        SyncService.class, getClass().getClassLoader());
                $deviceManager = (Binding<BGDeviceManager>) linker.requestBinding(
                        "com.torbetec.android.ble.BGDeviceManager",
                        SyncService.class, getClass().getClassLoader());
                $firmwareUpdateManager = (Binding<FirmwareUpdateManager>) linker.requestBinding(
                        "com.torbetec.android.basis.peak.FirmwareUpdateManager",
                        SyncService.class, getClass().getClassLoader());
                $gattClient = (Binding<IGattClient>) linker.requestBinding(
                        "com.torbetec.android.ble.gatt.IGattClient",
                        SyncService.class, getClass().getClassLoader());
        }

        /**
         * Creates the object targeted for constructor injection
         *
         * @see dagger.internal.Binding#get()
         */
        @Override
        public SyncService get() {
                SyncService instance = new SyncService();
                injectMembers(instance);
                return instance;
        }

        /**
         * Injects any member fields on the given instance.
         *
         * @see dagger.MembersInjector#injectMembers(Object)
         */
        @Override
        public void injectMembers(SyncService object) {
                object.executor = $executor.get();
                object.bluetoothManagerWrapper = $bluetoothManagerWrapper.get();
                object.requestManager = $requestManager.get();
                object.deviceManager = $deviceManager.get();
                object.firmwareUpdateManager = $firmwareUpdateManager.get();
                object.gattClient = $gattClient.get();
        }

}
