/*
 * Holds one day's summary figures for display: a nullable value shown rounded, and two counts
 * shown with locale grouping.
 */
package com.torbetec.android.basis.peak.presenters;

import android.text.Html;
import android.text.Spanned;

import java.text.NumberFormat;
import java.util.Locale;

public class DaySummaryStatisticsPresenter {

  private final Float value;
  private final int primaryCount;
  private final int secondaryCount;
  /**
   * The formatter is created once per presenter, so it uses the default locale at the time of
   * construction.
   */
  private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

  public DaySummaryStatisticsPresenter(Float value, int primaryCount, int secondaryCount) {
    this.value = value;
    this.primaryCount = primaryCount;
    this.secondaryCount = secondaryCount;
  }

  /**
   * Rounds to the nearest whole number, so 7.5 shows as 8. A null value shows as two dashes.
   */
  public final Spanned getValueHtml() {
    return Html.fromHtml(value != null ? String.valueOf(Math.round(value)) : "--");
  }

  public final String getPrimaryText() {
    return numberFormat.format(primaryCount);
  }

  public final String getSecondaryText() {
    return numberFormat.format(secondaryCount);
  }
}
