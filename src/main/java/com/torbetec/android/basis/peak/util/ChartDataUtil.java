package com.torbetec.android.basis.peak.util;

import com.torbetec.android.basis.peak.data.transformer.TemperatureImperialToMetricTransformer;

import java.util.List;
import java.util.Locale;

public class ChartDataUtil {

    /**
     * The default units for a locale: "imperial" in the US, "metric" elsewhere.
     */
    public static String getTemperatureUnit(Locale locale) {
        return Locale.US.equals(locale) ? "imperial" : "metric";
    }

    /**
     * The server sends temperatures in Fahrenheit; for metric units they are converted to
     * Celsius in place. Null values stay null.
     */
    public static void convertTemperatures(List<Float> values, String units) {
        if (values == null || !"metric".equals(units)) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            values.set(i, TemperatureImperialToMetricTransformer.fahrenheitToCelsius(values.get(i)));
        }
    }
}
