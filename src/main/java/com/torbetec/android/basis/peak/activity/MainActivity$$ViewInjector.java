/*
 * Binds MainActivity's toolbar and drawer list from a view source; inject requires both views to
 * exist and reset clears them again.
 */
package com.torbetec.android.basis.peak.activity;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class MainActivity$$ViewInjector<T extends com.torbetec.android.basis.peak.activity.MainActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with the quoted field description if the id is absent from the
    // source.
    target.toolbar = (Toolbar) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.navigationDrawerList = (ListView) finder.findRequiredView(source, R.id.nav_left_drawer, "field 'navigationDrawerList'");
  }

  @Override public void reset(T target) {
    target.toolbar = null;
    target.navigationDrawerList = null;
  }
}
