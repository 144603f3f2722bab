/*
 * Dagger binding that constructs MainActivity and fills its injected fields. attach resolves one
 * binding per injected field plus the members-only binding of OverlayActivity. injectMembers reads
 * a value from each binding into the activity's package-visible fields, then passes the object to
 * the supertype binding; get creates a new activity and runs the same injection. attach must run
 * first, because every Binding field stays null until it does.
 */
package com.torbetec.android.basis.peak.activity;

import android.os.Handler;

import com.torbetec.android.basis.peak.FirmwareUpdateManager;
import com.torbetec.android.basis.peak.service.JobStatusService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.ble.gatt.IGattClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class MainActivity$$InjectAdapter extends Binding<MainActivity> implements Provider<MainActivity>, MembersInjector<MainActivity> {
  private Binding<JobStatusService> jobStatusService;
  private Binding<Handler> handler;
  private Binding<UserService> userService;
  private Binding<FirmwareUpdateManager> firmwareUpdateManager;
  private Binding<IGattClient> gattClient;
  private Binding<OverlayActivity> supertype;

  public MainActivity$$InjectAdapter() {
    // Arguments are the provide key, the members-injection key, false for a non-singleton binding,
    // and the class these bindings belong to.
    super("com.torbetec.android.basis.peak.activity.MainActivity", "members/com.torbetec.android.basis.peak.activity.MainActivity", false, com.torbetec.android.basis.peak.activity.MainActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names; MainActivity is named as the requester and this
    // class's loader is used for the lookup.
    jobStatusService = (Binding<JobStatusService>) linker.requestBinding("com.torbetec.android.basis.peak.service.JobStatusService", com.torbetec.android.basis.peak.activity.MainActivity.class, getClass().getClassLoader());
    handler = (Binding<Handler>) linker.requestBinding("android.os.Handler", com.torbetec.android.basis.peak.activity.MainActivity.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", com.torbetec.android.basis.peak.activity.MainActivity.class, getClass().getClassLoader());
    firmwareUpdateManager = (Binding<FirmwareUpdateManager>) linker.requestBinding("com.torbetec.android.basis.peak.FirmwareUpdateManager", com.torbetec.android.basis.peak.activity.MainActivity.class, getClass().getClassLoader());
    gattClient = (Binding<IGattClient>) linker.requestBinding("com.torbetec.android.ble.gatt.IGattClient", com.torbetec.android.basis.peak.activity.MainActivity.class, getClass().getClassLoader());
    // The members/ key requests only field injection for OverlayActivity, not construction,
    // because the instance already exists when it is used.
    supertype = (Binding<OverlayActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.OverlayActivity", com.torbetec.android.basis.peak.activity.MainActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public com.torbetec.android.basis.peak.activity.MainActivity get() {
    com.torbetec.android.basis.peak.activity.MainActivity result = new com.torbetec.android.basis.peak.activity.MainActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.torbetec.android.basis.peak.activity.MainActivity object) {
    object.jobStatusService = jobStatusService.get();
    object.handler = handler.get();
    object.userService = userService.get();
    object.firmwareUpdateManager = firmwareUpdateManager.get();
    object.gattClient = gattClient.get();
    // The supertype's fields are injected after MainActivity's own five fields.
    supertype.injectMembers(object);
  }
}
