package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.util.CheckedTransformer;

public class TemperatureImperialToMetricTransformer
    implements CheckedTransformer<Float, Float, RuntimeException> {

  @Override
  public Float transform(final Float fahrenheit) {
    return fahrenheitToCelsius(fahrenheit);
  }

  /**
   * @param fahrenheit Temperature in Fahrenheit degrees.
   * @return Temperature in Celsius degrees, or null if the input is null.
   */
  public static Float fahrenheitToCelsius(final Float fahrenheit) {
    // For example, 98.6 becomes 37.0; the division by the double 1.8 is narrowed back to a Float.
    return fahrenheit != null ? new Float((fahrenheit - 32.0F) / 1.8) : null;
  }
}
