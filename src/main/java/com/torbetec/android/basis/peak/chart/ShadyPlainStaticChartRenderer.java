/*
 * Turns WebChartData into one JSON object per sample index, with a key for each metric series that
 * is present. The constructor ignores its bridge, and the built collection stays local to render.
 */
package com.torbetec.android.basis.peak.chart;

import android.util.Pair;

import com.torbetec.android.basis.peak.web.data.WebChartData;

import intel.poc.JavascriptBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShadyPlainStaticChartRenderer implements StaticChartRenderer
{
	public ShadyPlainStaticChartRenderer(JavascriptBridge bridge)
	{}
	
	@Override
	public final void render(WebChartData chartData)
	{
		final int count = chartData.numberOfSamples();
		// A zero or negative sample count does nothing.
		if( count > 0 )
		{
			final Collection<JSONObject> samples = new ArrayList<JSONObject>(count);
			try
			{
				// Holds name/series pairs in a fixed order; skin_temp values go out under the key
				// body_temp.
				final List<Pair<String,List<? extends Number>>> singles = new ArrayList<Pair<String,List<? extends Number>>>(5);
				if( chartData.metrics.skin_temp != null )
				{
					final List<? extends Number> list = chartData.metrics.skin_temp.values;
					singles.add(Pair.<String, List<? extends Number>>create("body_temp", list));
				}
				if( chartData.metrics.calories != null )
				{
					final List<? extends Number> list = chartData.metrics.calories.values;
					singles.add(Pair.<String, List<? extends Number>>create("calories", list));
				}
				if( chartData.metrics.gsr != null )
				{
					final List<? extends Number> list = chartData.metrics.gsr.values;
					singles.add(Pair.<String, List<? extends Number>>create("gsr", list));
				}
				if( chartData.metrics.heartrate != null )
				{
					final List<? extends Number> list = chartData.metrics.heartrate.values;
					singles.add(Pair.<String, List<? extends Number>>create("heart_rate", list));
				}
				if( chartData.metrics.steps != null )
				{
					final List<? extends Number> list = chartData.metrics.steps.values;
					singles.add(Pair.<String, List<? extends Number>>create("steps", list));
				}
				final int singlesSize = singles.size();
				for( int ii = 0; ii < count; ++ii )
				{
					final JSONObject json = new JSONObject();
					for( int jj = 0; jj < singlesSize; ++jj )
					{
						// Every present series must hold at least count values, or get(ii) throws
						// IndexOutOfBoundsException, which the JSONException catch does not
						// handle; e.g. count 2 with heartrate and steps gives {heart_rate:h0,
						// steps:s0} and {heart_rate:h1, steps:s1}.
						json.put(singles.get(jj).first, singles.get(jj).second.get(ii));
					}
					samples.add(json);
				}
			}
			catch( JSONException ignore ){}
		}
	}
}
