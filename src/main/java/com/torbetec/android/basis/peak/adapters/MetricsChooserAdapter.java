/*
 * Supplies the icons of a metric picker from a fixed list of five metrics. Each metric is drawn as
 * an icon whose opacity shows whether the chart presentation currently includes it. getMetric maps
 * a picked position back to its metric, in the same order the icons are drawn. The chart
 * presentation is read on every getView, so rebinding the rows reflects changes to its metric set.
 */
package com.torbetec.android.basis.peak.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Metric;
import com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartWithSummaryFragment;

import java.util.Arrays;
import java.util.List;

public class MetricsChooserAdapter extends BaseAdapter implements ListAdapter {

    private final Resources resources;
    private final Context context;
    private final List<Metric> metrics;
    private final InteractiveShadyPChartWithSummaryFragment.ChartPresentation chartPresentation;

    public MetricsChooserAdapter(final Resources resources, final Context context,
            InteractiveShadyPChartWithSummaryFragment.ChartPresentation chartPresentation)
    {
        this.resources = resources;
        this.context = context;
        this.chartPresentation = chartPresentation;

        // Fixed picker order; positions index into this list, and Arrays.asList gives a fixed-size
        // list, so entries cannot be added or removed.
        this.metrics = Arrays.asList(Metric.Heartrate, Metric.Steps, Metric.Calories, Metric.SkinTemp, Metric.Gsr);
    }

    @Override
    public int getCount() {
        return metrics.size();
    }

    @Override
    public Object getItem(final int i) {
        return getMetric(i);
    }

    /**
     * Turns a selected position into its metric; a position outside 0 to 4 throws.
     */
    public final Metric getMetric(final int position) {
        return metrics.get(position);
    }

    @Override
    public long getItemId(final int i) {
        return i;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new ImageView is built on every call, and convertView is never reused.
        ImageView iv = new ImageView(context);
        // Top padding of 20 raw pixels, not scaled by density.
        iv.setPadding(0, 20, 0, 0);
        final Metric metric = metrics.get(position);
        // The metric's enumeration picks the icon drawable for its kind.
        iv.setImageDrawable(metric.enumerate(new Metric.MetricEnumeration<Drawable>() {
            @Override
            public Drawable heartrate() {
                return resources.getDrawable(R.drawable.metrics_chooser_icon_heartrate);
            }

            @Override
            public Drawable steps() {
                return resources.getDrawable(R.drawable.metrics_chooser_icon_steps);
            }

            @Override
            public Drawable calories() {
                return resources.getDrawable(R.drawable.metrics_chooser_icon_calories);
            }
                
               @Override
               public Drawable skinTemp() {
                   return resources.getDrawable(R.drawable.metrics_chooser_icon_skin_temp);
               }
               
               @Override
               public Drawable gsr() {
                   return resources.getDrawable(R.drawable.metrics_chooser_icon_gsr);
               }
            
        }));
        // Metrics on the chart are fully opaque and the rest are at 20 percent. With heart rate
        // and steps shown, those two icons are solid and the other three are faded.
        iv.setAlpha(chartPresentation.metrics.contains(metric) ? 1.0f : 0.2f);
        return iv;
    }
}
