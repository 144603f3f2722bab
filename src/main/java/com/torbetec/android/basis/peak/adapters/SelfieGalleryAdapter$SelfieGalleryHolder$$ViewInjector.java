/*
 * Binds the portrait_image view into a selfie holder's portraitImage field during injection, and
 * clears that field on reset. findRequiredView fails the injection when the layout lacks that
 * view, rather than leaving the field null.
 */
package com.torbetec.android.basis.peak.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class SelfieGalleryAdapter$SelfieGalleryHolder$$ViewInjector<T extends SelfieGalleryAdapter.SelfieGalleryHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.portrait_image, "field 'mPortraitImage'");
        target.portraitImage = (ImageView) view;
    }

    @Override public void reset(T target) {
        target.portraitImage = null;
    }
}
