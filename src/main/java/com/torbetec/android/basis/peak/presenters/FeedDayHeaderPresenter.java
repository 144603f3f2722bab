/*
 * Chooses a feed day heading: "today" or "yesterday" strings for those days, and a
 * weekday-month-day date for any other day.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.DateUtil;

import java.util.Date;

import javax.inject.Provider;

import org.joda.time.DateTime;

public class FeedDayHeaderPresenter {

  private final Resources resources;
  private final Provider<Date> todayProvider;

  /**
   * The provider is read on every call, so the notion of today follows the current date rather
   * than the construction time.
   */
  public FeedDayHeaderPresenter(Resources resources, Provider<Date> todayProvider) {
    this.resources = resources;
    this.todayProvider = todayProvider;
  }

  /**
   * Date.equals compares exact instants, so a day matches only if it falls exactly at the start of
   * today or of the day before. That earlier day is computed with Joda minusDays(1).
   */
  public final String getDayHeader(Date day) {
    Date today = DateUtil.startOfDay(todayProvider.get());
    if (day.equals(today)) {
      return resources.getString(R.string.feed_header_today);
    } else if (day.equals(new DateTime(today).minusDays(1).toDate())) {
      return resources.getString(R.string.feed_header_yesterday);
    } else {
      return DateUtil.formatWeekdayMonthDay(day);
    }
  }
}
