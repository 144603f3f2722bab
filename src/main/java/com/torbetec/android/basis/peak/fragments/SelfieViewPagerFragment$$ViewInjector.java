/*
 * Binds the pager fragment's ViewPager from the given source by id, failing through the finder if
 * it is missing, and nulls the field on reset so the view is released.
 */
package com.torbetec.android.basis.peak.fragments;

import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class SelfieViewPagerFragment$$ViewInjector<T extends SelfieViewPagerFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.viewPager = (ViewPager) finder.findRequiredView(source, R.id.selfie_pager, "field 'mSelfiePager'");
  }

  @Override public void reset(T target) {
    target.viewPager = null;
  }
}
