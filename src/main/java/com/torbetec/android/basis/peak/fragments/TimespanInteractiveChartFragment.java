/*
 * Screen fragment that hosts the interactive chart. It injects its fields in onCreate through the
 * application's object graph and inflates a layout holding a chart container. On every resume it
 * swaps in a newly built default chart fragment as a child, so returning to the screen shows a
 * fresh chart.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.R;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Provider;

public class TimespanInteractiveChartFragment extends BasisFragment {

	@Inject
	Provider<Date> dateProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BasisApplication) getActivity().getApplication()).getObjectGraph().inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.interactive_chart_activity, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		final InteractiveShadyPChartWithSummaryFragment fragment = InteractiveShadyPChartWithSummaryFragment.newDefaultInstance();

		// Replace any already existing chart fragment
		getChildFragmentManager().beginTransaction().replace(R.id.chart_fragment, fragment).commit();
	}
}
