/*
 * Dagger binding for FeedItemSharingActivity. attach looks up bindings for the five injected
 * fields and for the BasisActivity members; injectMembers copies each binding's value into its
 * field, then lets the superclass binding inject its own members. get builds a new activity and
 * injects it the same way.
 */
package com.torbetec.android.basis.peak.activity;

import android.os.Handler;

import com.torbetec.android.basis.peak.chart.ChartViewInterface;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.UserService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class FeedItemSharingActivity$$InjectAdapter extends Binding<FeedItemSharingActivity> implements Provider<FeedItemSharingActivity>, MembersInjector<FeedItemSharingActivity> {
  private Binding<ChartDataService> chartDataService;
  private Binding<ChartViewInterface> chartView;
  private Binding<UserService> userService;
  private Binding<Handler> dataHandler;
  private Binding<Handler> uiHandler;
  private Binding<BasisActivity> supertype;

  public FeedItemSharingActivity$$InjectAdapter() {
    // Registers both the provider key and the members key for this class, not as a singleton.
    super("com.torbetec.android.basis.peak.activity.FeedItemSharingActivity", "members/com.torbetec.android.basis.peak.activity.FeedItemSharingActivity", false, FeedItemSharingActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    chartDataService = (Binding<ChartDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ChartDataService", FeedItemSharingActivity.class, getClass().getClassLoader());
    chartView = (Binding<ChartViewInterface>) linker.requestBinding("com.torbetec.android.basis.peak.chart.ChartViewInterface", FeedItemSharingActivity.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", FeedItemSharingActivity.class, getClass().getClassLoader());
    // Both handlers are requested under the same "android.os.Handler" key, so dataHandler and
    // uiHandler come from one binding.
    dataHandler = (Binding<Handler>) linker.requestBinding("android.os.Handler", FeedItemSharingActivity.class, getClass().getClassLoader());
    uiHandler = (Binding<Handler>) linker.requestBinding("android.os.Handler", FeedItemSharingActivity.class, getClass().getClassLoader());
    // Requested by members key only, so this binding injects BasisActivity's fields into an
    // existing object and does not construct one.
    supertype = (Binding<BasisActivity>) linker.requestBinding("members/com.torbetec.android.basis.peak.activity.BasisActivity", FeedItemSharingActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void injectMembers(FeedItemSharingActivity object) {
    object.chartDataService = chartDataService.get();
    object.chartView = chartView.get();
    object.userService = userService.get();
    object.dataHandler = dataHandler.get();
    object.uiHandler = uiHandler.get();
    // The superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

  @Override
  public FeedItemSharingActivity get() {
    FeedItemSharingActivity result = new FeedItemSharingActivity();
    injectMembers(result);
    return result;
  }
}
