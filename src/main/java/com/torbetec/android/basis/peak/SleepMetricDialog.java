/*
 * Shows a title-less dialog, built from a layout with a close button, that bindMetric fills in for
 * one sleep reason string. A theme color from SleepUtil tints the color bar, subtitle and key
 * metric, and optional sections are shown or hidden depending on the reason and on null arguments.
 * For four known reasons, a trend row compares the rounded trend value with avgValue and shows an
 * up arrow, a down arrow or a same-as-average message. bindMetric relies on the views that the
 * constructor's setContentView creates.
 */
package com.torbetec.android.basis.peak;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.SleepUtil;
import com.torbetec.android.basis.peak.view.SleepModalLayout;
import com.torbetec.android.basis.peak.web.data.WebSleepTrend;

import java.text.DecimalFormat;

public class SleepMetricDialog extends Dialog {
    public SleepMetricDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sleep_metric_description);
        
        // The dialog is captured so the anonymous click listener can dismiss it.
        final Dialog dialog = this;
        ImageButton closeButton = (ImageButton)findViewById(R.id.sleep_description_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public final void bindMetric(String metric, String summaryMetric,
            String dialogReason, WebSleepTrend trendData, int avgValue) {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //find theme color id and set the color of the colorbar in the  sleep_metric_description
        int color_id = SleepUtil.getSleepColor(dialogReason);
        color_id = getContext().getResources().getColor(color_id);
        View colorbar = findViewById(R.id.sleep_metric_colorbar);
        colorbar.setBackgroundColor(color_id);
        
        //find modal title and set it in the sleep_metric_description
        TextView title = (TextView) findViewById(R.id.sleep_metric_title);
        title.setText(SleepUtil.getSleepModalTitle(dialogReason));
        
        //find modal subtitle and set it if present
        TextView subTitle = (TextView) findViewById(R.id.sleep_metric_subtitle);
        if (SleepUtil.isRegularSleepType(dialogReason)) {
            subTitle.setText(SleepUtil.getSleepRefreshText(dialogReason));
            subTitle.setTextColor(color_id);
            subTitle.setVisibility(View.VISIBLE);
        } else {
            subTitle.setVisibility(View.GONE);
        }
        
        //find modal info and set it if present
        TextView info = (TextView) findViewById(R.id.sleep_metric_info);
        if (SleepUtil.hasMetricInfo(dialogReason)) {
            info.setText(SleepUtil.getSleepMetricInfo(dialogReason));
            info.setVisibility(View.VISIBLE);
        } else {
            info.setVisibility(View.GONE);
        }
        
        //find the keymetric value and set the color to match theme
        TextView keyMetric = (TextView) findViewById(R.id.sleep_keymetric);
        // A null metric or summaryMetric hides the matching view instead of showing empty text.
        if (metric != null){
            keyMetric.setTextColor(color_id);
            keyMetric.setText(metric);
            keyMetric.setVisibility(View.VISIBLE);
            
        } else {
            keyMetric.setVisibility(View.GONE);
        }
        
        //find and set the submetric 
        TextView subMetric = (TextView) findViewById(R.id.sleep_submetric);
        if (summaryMetric != null){
            subMetric.setText(summaryMetric);
            subMetric.setVisibility(View.VISIBLE);
        } else {
            subMetric.setVisibility(View.GONE);
        }
        
        SleepModalLayout SleepModalLayout = (SleepModalLayout)findViewById(R.id.sleep_modal_layout);
        SleepModalLayout.setReason(dialogReason);
        
        //trend arrows
        ImageView keyMetricArrow = (ImageView) findViewById(R.id.trend_metric_arrow);
        TextView  keyMetricText = (TextView) findViewById(R.id.trend_metric_text);
        ImageView subMetricArrow = (ImageView) findViewById(R.id.trend_submetric_arrow);
        TextView  subMetricText = (TextView) findViewById(R.id.trend_submetric_text);
        
        // Initialize trend arrows visibilities
        //
        keyMetricArrow.setVisibility(View.GONE);
        keyMetricText.setVisibility(View.GONE);
        subMetricArrow.setVisibility(View.GONE);
        subMetricText.setVisibility(View.GONE);
        
        DecimalFormat df = new DecimalFormat("#.#");
        float value = 0;
        // A trend needs trend content with sleep data; dialogReason must be non-null here, since
        // equals is called on it.
        if (trendData != null && trendData.content != null && 
                trendData.content.sleep != null) {
            
            String trendDesc = null;
            float compareText = 0;
            if (dialogReason.equals("modal_quality") && trendData.content.sleep.quality != null) {
                // Quality and duration are rounded to whole numbers, e.g. 81.6 becomes 82.
                value = Math.round(trendData.content.sleep.quality.floatValue());
                trendDesc = String.format(getContext().getResources().getString(
                        R.string.sleep_benchmark_quality), (int)value);
                compareText = avgValue;
                // For quality and duration, the sub-metric references point at the key-metric
                // views, so the trend appears in the key-metric row.
                subMetricArrow = keyMetricArrow;
                subMetricText = keyMetricText;
            } else if (dialogReason.equals("modal_duration") && trendData.content.sleep.minutes != null) {
                value = Math.round(trendData.content.sleep.minutes.floatValue());
                trendDesc = String.format(getContext().getResources().getString(
                       R.string.sleep_benchmark_duration), 
                       DateUtil.formatDuration((int)value));
                compareText = avgValue;
                subMetricArrow = keyMetricArrow;
                subMetricText = keyMetricText;
            } else if (dialogReason.equals("toss_and_turn")&& trendData.content.sleep.toss_and_turn != null) {
                // Rounds to one decimal place: 2.46 times 10 is 24.6, which rounds to 25, and 25
                // divided by 10.0 gives 2.5; the shown text uses the matching #.# format.
                value = (float) (Math.round(trendData.content.sleep.toss_and_turn.floatValue() * 10.0f) / 10.0);
                trendDesc = String.format(getContext().getResources().getString(
                        R.string.sleep_benchmark_toss_turn), 
                        df.format
                        (trendData.content.sleep.toss_and_turn));
                compareText = avgValue;
            } else if (dialogReason.equals("interruption") && trendData.content.sleep.interruptions != null) {
                value = (float) (Math.round(trendData.content.sleep.interruptions.floatValue() * 10.0f) / 10.0);
                trendDesc = String.format(getContext().getResources().getString(
                        R.string.sleep_benchmark_interruptions), 
                        df.format
                        (trendData.content.sleep.interruptions));
                compareText = avgValue;
                findViewById(R.id.sleep_interruptions_bottom_text).setVisibility(View.VISIBLE);
            } else {
                // An unknown reason, or a missing value for a known one, nulls the references so
                // no trend is shown.
                subMetricText = null;
                subMetricArrow = null;
            }
            if (subMetricArrow != null && subMetricText != null) {
                // A value below avgValue shows the up arrow and one above it shows the down arrow,
                // both with trendDesc; an equal value shows only the same-as-average text and the
                // arrow stays hidden. With avgValue 3, a toss-and-turn value of 2.5 gives the up
                // arrow.
                if (value <compareText) {
                    subMetricArrow.setVisibility(View.VISIBLE);
                    subMetricArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
                    subMetricText.setVisibility(View.VISIBLE);
                    subMetricText.setText(trendDesc);
                } else if (value > compareText) {
                    subMetricArrow.setVisibility(View.VISIBLE);
                    subMetricArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
                    subMetricText.setVisibility(View.VISIBLE);
                    subMetricText.setText(trendDesc);
                } else {
                    subMetricText.setVisibility(View.VISIBLE);
                    subMetricText.setText(getContext().getResources().getString(
                            R.string.sleep_benchmark_same_as_average));
                }
            }
        }
    }
}
