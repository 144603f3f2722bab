/*
 * Dagger binding for ChartSummaryMetricsFragment. attach asks the linker for the
 * ChartDataSummarizer binding and the BasisFragment members binding. injectMembers fills the
 * fragment's own field and then delegates to the superclass binding. get constructs a fragment and
 * injects it. attach must run before injectMembers or get, because until then both binding fields
 * are null.
 */
package com.torbetec.android.basis.peak.fragments;

import com.torbetec.android.basis.peak.ChartDataSummarizer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class ChartSummaryMetricsFragment$$InjectAdapter extends Binding<ChartSummaryMetricsFragment> implements MembersInjector<ChartSummaryMetricsFragment>, Provider<ChartSummaryMetricsFragment> {
  private Binding<ChartDataSummarizer> chartDataSummarizer;
  private Binding<BasisFragment> supertype;

  public ChartSummaryMetricsFragment$$InjectAdapter() {
    super("com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment", "members/com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment", false, com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    chartDataSummarizer = (Binding<ChartDataSummarizer>) linker.requestBinding("com.torbetec.android.basis.peak.ChartDataSummarizer", com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment.class, getClass().getClassLoader());
    // Requested by the members key, so only field injection for the superclass is done here, not
    // construction.
    supertype = (Binding<BasisFragment>) linker.requestBinding("members/com.torbetec.android.basis.peak.fragments.BasisFragment", com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void injectMembers(ChartSummaryMetricsFragment object) {
    // The fragment's own field is assigned before the superclass members are injected.
    object.chartDataSummarizer = chartDataSummarizer.get();
    supertype.injectMembers(object);
  }

  @Override
  public ChartSummaryMetricsFragment get() {
    ChartSummaryMetricsFragment result = new ChartSummaryMetricsFragment();
    injectMembers(result);
    return result;
  }

}
