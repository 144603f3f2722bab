package com.torbetec.android.basis.peak.fragments;

import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

/**
 * Binds the gallery grid and empty view by id; findRequiredView fails if either id is missing from
 * the layout.
 */
public class SelfieGalleryFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SelfieGalleryFragment target, Object source) {
    target.galleryGrid = (RecyclerView) finder.findRequiredView(source, R.id.gallery_grid, "field 'mGalleryGrid'");
    target.emptyView = (RelativeLayout) finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
  }

  /**
   * Clears both view fields, so they are null until the next inject.
   */
  public static void reset(SelfieGalleryFragment target) {
    target.galleryGrid = null;
    target.emptyView = null;
  }
}
