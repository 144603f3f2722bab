/*
 * Binds the gallery fragment's grid and empty-state views from the given source by id, failing
 * through the finder when either id is absent, and nulls both fields on reset so the fragment
 * stops holding those views.
 */
package com.torbetec.android.basis.peak.fragments;

import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class SelfieGalleryFragment$$ViewInjector<T extends SelfieGalleryFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.galleryGrid = (RecyclerView) finder.findRequiredView(source, R.id.gallery_grid, "field 'mGalleryGrid'");
    target.emptyView = (RelativeLayout) finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
  }

  @Override public void reset(T target) {
    target.galleryGrid = null;
    target.emptyView = null;
  }
}
