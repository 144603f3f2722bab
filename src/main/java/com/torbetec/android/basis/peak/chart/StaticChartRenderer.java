/*
 * Single-method contract that ShadyPlainStaticChartRenderer implements to consume a WebChartData.
 */
package com.torbetec.android.basis.peak.chart;

import com.torbetec.android.basis.peak.web.data.WebChartData;

public interface StaticChartRenderer
{
	/** Renders the given chart data. */
	public void render(WebChartData data);
}
