package com.torbetec.android.basis.peak.fragments;

import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

/**
 * Binds the pager by id; findRequiredView fails if the id is missing from the layout.
 */
public class SelfieViewPagerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SelfieViewPagerFragment target, Object source) {
    target.viewPager = (ViewPager) finder.findRequiredView(source, R.id.selfie_pager, "field 'mSelfiePager'");
  }

  /**
   * Clears the pager field, so it is null until the next inject.
   */
  public static void reset(SelfieViewPagerFragment target) {
    target.viewPager = null;
  }
}
