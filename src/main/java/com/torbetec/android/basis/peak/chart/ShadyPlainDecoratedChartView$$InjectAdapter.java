/*
 * Dagger binding that fills a ShadyPlainDecoratedChartView's injected fields. attach asks the
 * Linker for the bindings of the bridge, the chart data service and GraphView's members.
 * injectMembers then copies the resolved instances into the view's package-visible fields and
 * hands the view on to the supertype injector.
 */
package com.torbetec.android.basis.peak.chart;

import com.torbetec.android.basis.peak.service.ChartDataService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import intel.poc.GraphView;
import intel.poc.JavascriptBridge;

/**
 * Injects the bridge and the chart data service into a {@link ShadyPlainDecoratedChartView},
 * then the members of its {@link GraphView} supertype.
 */
public final class ShadyPlainDecoratedChartView$$InjectAdapter extends Binding<ShadyPlainDecoratedChartView>
		implements MembersInjector<ShadyPlainDecoratedChartView> {
	private Binding<JavascriptBridge> bridge;
	private Binding<ChartDataService> chartDataService;
	private Binding<GraphView> supertype;

	public ShadyPlainDecoratedChartView$$InjectAdapter() {
		// Binds under the members/ key, so it injects into a view the caller has already built, as
		// the view's constructor does.
		super(null, "members/com.torbetec.android.basis.peak.chart.ShadyPlainDecoratedChartView", false,
				ShadyPlainDecoratedChartView.class);
	}

	@Override
	public final void attach(Linker linker) {
		bridge = (Binding<JavascriptBridge>) linker.requestBinding("intel.poc.JavascriptBridge",
				ShadyPlainDecoratedChartView.class, getClass().getClassLoader());
		chartDataService = (Binding<ChartDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ChartDataService",
				ShadyPlainDecoratedChartView.class, getClass().getClassLoader());
		supertype = (Binding<GraphView>) linker.requestBinding(
				"members/intel.poc.GraphView", ShadyPlainDecoratedChartView.class,
				getClass().getClassLoader(), false, true);
	}

	@Override
	public final void injectMembers(ShadyPlainDecoratedChartView object) {
		// attach must have run before this, or these binding fields are still null.
		object.bridge = bridge.get();
		object.chartDataService = chartDataService.get();
		supertype.injectMembers(object);
	}
}
