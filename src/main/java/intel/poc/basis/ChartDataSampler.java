/*
 * Turns a chart's metric series into a JSON array of timestamped rows. sampleToJson picks a
 * decimation factor from the longest series and runs each present metric through decimate.
 * decimate smooths buckets of samples with a ten-weight filter, clamps the results to the metric's
 * min and max, and keeps any leftover tail raw. sample and buildSamplesObject then turn
 * index-aligned values into one object per row, holding a date and one string field per metric.
 * The ChartViewInterface methods do nothing, and takeSnapshot always returns false.
 */
package intel.poc.basis;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.chart.ChartViewInterface;
import com.torbetec.android.basis.peak.fragments.BasisFragment;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.core.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartDataSampler implements ChartViewInterface {

    @Override
    public final void setup(Bundle paramBundle) {}

    @Override
    public final boolean takeSnapshot(Activity activity, ExecutorService executorService, BasisFragment.OnSnapshotDoneListener snapshotListener) { return false; }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public final void detach() {}

    /**
     * Returns the JSON text, or "[]" when no metric is present or a JSONException occurs. padGraph
     * caps the decimation factor at 10 instead of 1, so without it series are never decimated.
     */
    public static String sampleToJson(WebChartData data, boolean padGraph)
    {
        try
        {
            int desiredRows = padGraph ? 10 : 1;

            Date starttime = data.starttime;
            WebChartData.AllMetrics allMetrics = data.getAllMetrics();
            List<Pair<String, List<Float>>> series = new ArrayList<Pair<String, List<Float>>>(5);

            // The window in decimate is allocated from this array's length, and each weight pairs
            // with one window slot, ordered newest first.
            float[] filter = { -0.015618103508307354f, 0.04533097311949864f, -0.05195247040945395f, -0.04840351181272843f, 0.5691998704659264f, 0.5691998704659264f, -0.04840351181272843f, -0.05195247040945395f, 0.04533097311949864f, -0.015618103508307354f };

            // Reads every present metric's values before the null checks further down; a missing
            // metric counts as size 0.
            int iSize = Math.max(allMetrics.skin_temp != null ? allMetrics.skin_temp.values.size() : 0, Math.max(allMetrics.calories != null ? allMetrics.calories.values.size() : 0, Math.max(allMetrics.gsr != null ? allMetrics.gsr.values.size() : 0, Math.max(allMetrics.heartrate != null ? allMetrics.heartrate.values.size() : 0, allMetrics.steps != null ? allMetrics.steps.values.size() : 0))));
            // Example: 450 samples give ceil(4.5) = 5; with padGraph, min(10, 5) keeps 5, and
            // without it min(1, 5) gives 1. Series of 100 or fewer samples are never decimated.
            int decimate = (iSize > 100) ? ((int)Math.ceil(iSize/100.0f)):1 ;
            decimate = Math.min(desiredRows, decimate);

            new StringBuilder("decimation factor = ").append(decimate);

            if(allMetrics.skin_temp != null) {
                List<Float> temp = decimate(decimate, filter, allMetrics.skin_temp.values, allMetrics.skin_temp.min, allMetrics.skin_temp.max);
                series.add(new Pair<String, List<Float>>("body_temp", temp));
            }

            if(allMetrics.calories != null) {
                List<Float> temp = decimate(decimate, filter, allMetrics.calories.values, allMetrics.calories.min, allMetrics.calories.max);
                series.add(new Pair<String, List<Float>>("calories", temp));
            }

            if(allMetrics.gsr != null) {
                List<Float> temp = decimate(decimate, filter, allMetrics.gsr.values, allMetrics.gsr.min, allMetrics.gsr.max);
                series.add(new Pair<String, List<Float>>("gsr", temp));
            }

            if(allMetrics.heartrate != null) {
                List<Float> temp = decimate(decimate, filter, allMetrics.heartrate.values, allMetrics.heartrate.min, allMetrics.heartrate.max);
                series.add(new Pair<String, List<Float>>("heart_rate", temp));
            }

            if(allMetrics.steps != null) {
                List<Float> temp = decimate(decimate, filter,allMetrics.steps.values, allMetrics.steps.min, allMetrics.steps.max);
                series.add(new Pair<String, List<Float>>("steps", temp));
            }

            MetricsResult result = new MetricsResult(series, decimate);
            // sample reads the row count from the first series, so every other series must be at
            // least that long; a shorter one throws IndexOutOfBoundsException, which this catch
            // does not handle.
            return result.series.size() <= 0 ? "[]" : ChartDataSampler.sample(starttime, result.series, result.factor).toString();
        }
        catch (JSONException e)
        {
            Log.error("ChartDataSampler", "JSONException: " + data.toString(), e);
            Crashlytics.logException(e);
        }

        return "[]";
    }

    /**
     * Returns items unchanged unless 1 < decimate <= 10 and the list is longer than decimate. On
     * any exception it logs and returns an empty list, so that metric contributes no rows.
     */
    private static List<Float> decimate(int decimate, float[] filter, List<Float> items, float localMinima, float localMaxima) {
        try {
            int iSize = items.size();
            if(decimate>1 && iSize>decimate && decimate<=10) {
                float[] memory = new float[filter.length];

                List<Float> temp;

                temp = new ArrayList<>((iSize/decimate));

                int baseIndex = 0;

                // A bucket needs at least this many nulls for an out-of-range result to become
                // null; decimate 5 gives ceil(1.67) = 2.
                int decimateBucketThreshold = (int)Math.ceil(decimate/3.0f);

                // i is the counter we use to limit iteration, and rindex tracks the base-index of the source data
                for(int i = iSize, rindex = 0; i>=decimate; rindex += decimate, i -= decimate) {
                    int nullCounter = 0;
                    // Shifts the window up by decimate slots so the oldest values drop off the
                    // end; decimate is at most 10, which keeps k - decimate inside the ten-slot
                    // window.
                    for (int k = memory.length -1; k >= decimate; k--) {
                        memory[k] = memory[k - decimate];
                    }
                    for (int k = 0; k < decimate; k++) {
                        Float localValue;
                        // Fills slots 0 to decimate-1 with the bucket newest first: k = 0 reads
                        // index rindex + decimate - 1. Nulls count as 0 in the filter sum and are
                        // tallied.
                        localValue = items.get((rindex+(decimate-1))-k);
                        if (localValue != null) {
                            memory[k] = localValue;
                        } else {
                            memory[k] = 0.0f;
                            nullCounter++;
                        }
                    }
                    // Weighted sum over the whole window, so early buckets mix in the zeros the
                    // array started with.
                    float _f = 0.0f;
                    for (int k = 0; k < memory.length; k++) {
                        _f += filter[k] * memory[k];
                    }

                    // Clamp the filtered value to the series bounds; if too many of the new samples were null, emit null instead
                    if(_f < localMinima) {
                        if(nullCounter<decimateBucketThreshold) {
                            temp.add(localMinima);
                        } else {
                            temp.add(null); // null item
                        }
                    } else if(_f>localMaxima) {
                        if(nullCounter<decimateBucketThreshold) {
                            temp.add(localMaxima);
                        } else {
                            temp.add(null); // null item
                        }
                    } else {
                        // An in-range result is kept whatever the null count.
                        temp.add(_f); // add the estimated item to the list
                    }


                    baseIndex = rindex;
                }

                // Example: 23 samples with decimate 5 fill buckets at 0, 5, 10 and 15, so
                // baseIndex becomes 20 and items 20 to 22 are appended raw (unfiltered,
                // unclamped), giving 7 values.
                baseIndex = baseIndex + decimate;

                for(int i=0; i<items.size()-baseIndex; i++) {
                    temp.add(items.get(i+baseIndex));
                }


                items = temp;
            }
        } catch (Exception e) {
            Log.error("ChartDataSampler", "Exception " + e.getMessage(), e);
            Crashlytics.logException(e);
            items = new ArrayList<>();
        }
        return items;
    }

    private static JSONArray sample(Date starttime, List<Pair<String, List<Float>>> series, int decimate) throws JSONException
    {
        int seriesSize = series.size();
        int sampleSize = series.get(0).second.size();
        // One JSON object is built per index of the first series.
        List<JSONObject> output = new ArrayList<JSONObject>(sampleSize);

        for(int sampleIndex = 0; sampleIndex < sampleSize; sampleIndex++)
        {
            JSONObject sampleObj = buildSamplesObject(series, starttime, seriesSize, sampleIndex, decimate);
            output.add(sampleObj);
        }

        return new JSONArray(output);
    }

    private static JSONObject buildSamplesObject(List<Pair<String, List<Float>>> series, Date starttime, int seriesSize, int sampleIndex, int decimate) throws JSONException
    {
        // Row times step by decimate: with decimate 5, row 3 is offset by 15 from starttime
        // through DateUtil.addMinutes.
        Date timestamp = DateUtil.addMinutes(starttime, (sampleIndex*decimate));

        JSONObject sampleObj = new JSONObject();
        // The date is the local wall-clock time with "Z" appended; the page reads only the wall
        // clock (see parse in index.html and noReallyTz in JavascriptBridge).
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(timestamp);
        formattedDate += "Z";
        sampleObj.put("date", formattedDate);

        for(int seriesIndex=0;seriesIndex<seriesSize; seriesIndex++)
        {
            Pair<String, List<Float>> thisSeries = series.get(seriesIndex);
            Float thisValue = thisSeries.second.get(sampleIndex);
            // Nulls, including raw nulls in the undecimated tail, are written as 0.
            if(thisValue==null)
                thisValue = 0f;

            // Values are stored as strings, for example 72.5f becomes "72.5" and a null becomes
            // "0.0".
            sampleObj.put(thisSeries.first, String.valueOf(thisValue));
        }

        return sampleObj;
    }

    /**
     * Pairs the built series with the decimation factor used, so row timestamps match the spacing.
     */
    static class MetricsResult {
        List<android.util.Pair<String, List<Float>>> series;
        int factor;

        MetricsResult(List<android.util.Pair<String, List<Float>>> series, int factor) {
            this.series = series;
            this.factor = factor;
        }
    }
}
