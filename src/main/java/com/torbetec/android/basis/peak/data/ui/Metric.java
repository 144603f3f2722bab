/*
 * Lists five chart metrics, each carrying an R.color resource id and a key string returned by
 * getMetricKeyForJavascriptCode. getColor resolves the color through the caller's Resources.
 * enumerate gives a compiler-checked visitor over the constants: a new constant must implement it,
 * and a new MetricEnumeration method must be added to every visitor.
 */
package com.torbetec.android.basis.peak.data.ui;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.R;

public enum Metric {
    Steps(R.color.chart_steps_green, "steps") {
        @Override
        public final <T> T enumerate(MetricEnumeration<T> enumeration) {
            return enumeration.steps();
        }
    },
    Calories(R.color.chart_calories_orange, "calories") {
        @Override
        public final <T> T enumerate(MetricEnumeration<T> enumeration) {
            return enumeration.calories();
        }
    },
    Heartrate(R.color.chart_heartrate_red, "heart_rate") {
        @Override
        public final <T> T enumerate(MetricEnumeration<T> enumeration) {
            return enumeration.heartrate();
        }
    },
    Gsr(R.color.chart_gsr_blue, "gsr") {
        @Override
        public final <T> T enumerate(MetricEnumeration<T> enumeration) {
            return enumeration.gsr();
        }
    },
    SkinTemp(R.color.chart_skin_temp_blue, "body_temp") {
        @Override
        public final <T> T enumerate(MetricEnumeration<T> enumeration) {
            return enumeration.skinTemp();
        }
    };

    /**
     * A resource id only; the enum holds no Context and no resolved color.
     */
    private final int colorResId;
    /**
     * Set only by the constructor, one fixed value per constant.
     */
    private String metricKeyInJavascriptCode;

    Metric(int colorResId, String metricKeyInJavascriptCode){
        this.colorResId = colorResId;
        this.metricKeyInJavascriptCode = metricKeyInJavascriptCode;
    }

    public String getMetricKeyForJavascriptCode() {
        return metricKeyInJavascriptCode;
    }

    /**
     * Looks up the color each time from the stored id, using whichever Resources the caller
     * passes.
     */
    public int getColor(Resources resources) {
        return resources.getColor(colorResId);
    }

    /**
     * Each constant returns the result of its same-named MetricEnumeration method.
     */
    public abstract <T> T enumerate(MetricEnumeration<T> enumeration);

    public static interface MetricEnumeration<T> {
        T steps();

        T calories();

        T heartrate();

        T gsr();

        T skinTemp();
    }
}
