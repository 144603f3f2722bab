/*
 * Supplies the dependency-injection runtime with a members injector for GraphFilterBridgeLib.
 * attach must run first, to resolve the two service bindings and the superclass's members binding
 * from the linker. After that, injectMembers fills the bridge's service fields and then passes the
 * same object to the superclass's injector.
 */
package intel.poc;

import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.service.ChartDataService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

/**
 * A members injection adapter for {@link GraphFilterBridgeLib}.
 */
public final class GraphFilterBridgeLib$$InjectAdapter extends Binding<GraphFilterBridgeLib>
      implements MembersInjector<GraphFilterBridgeLib> {private Binding<ChartDataService> chartDataServiceBinding;
  private Binding<ActivityService> activityServiceBinding;
  private Binding<GraphFilterLib> graphFilterLibBinding;

  /**
   * Creates a new instance of the injector for {@link GraphFilterBridgeLib}.
   */
  public GraphFilterBridgeLib$$InjectAdapter() {
    // Keyed as a members-only binding with no provide key and not as a singleton, so it injects
    // into instances that already exist rather than creating them.
    super(null, "members/intel.poc.GraphFilterBridgeLib", false, GraphFilterBridgeLib.class);
  }

  /**
   * Requests the bindings this adapter depends on from the linker.
   */
  @SuppressWarnings("unchecked")
  @Override public final void attach(Linker linker) {
    chartDataServiceBinding = (Binding<ChartDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ChartDataService", GraphFilterBridgeLib.class, getClass().getClassLoader());
    activityServiceBinding = (Binding<ActivityService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ActivityService", GraphFilterBridgeLib.class, getClass().getClassLoader());
    // Resolves the members binding of the superclass, so fields declared there are injected
    // through the chain in injectMembers.
    graphFilterLibBinding = (Binding<GraphFilterLib>) linker.requestBinding("members/intel.poc.GraphFilterLib", GraphFilterBridgeLib.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void injectMembers(GraphFilterBridgeLib object) {
    object.chartDataService = chartDataServiceBinding.get();
    object.activityService = activityServiceBinding.get();
    // Runs last, so the superclass's injector handles any fields the superclass declares.
    graphFilterLibBinding.injectMembers(object);
  }
}
