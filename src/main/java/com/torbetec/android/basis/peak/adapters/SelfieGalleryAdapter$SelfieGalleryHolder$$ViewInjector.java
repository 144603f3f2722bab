package com.torbetec.android.basis.peak.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class SelfieGalleryAdapter$SelfieGalleryHolder$$ViewInjector {
    /**
     * Binds R.id.portrait_image to portraitImage, and throws if the view is missing from the
     * layout.
     */
    public static void inject(ButterKnife.Finder finder, final SelfieGalleryAdapter.SelfieGalleryHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.portrait_image, "field 'mPortraitImage'");
        target.portraitImage = (ImageView) view;
    }

    public static void reset(SelfieGalleryAdapter.SelfieGalleryHolder target) {
        // Clears the reference so the holder no longer keeps the view alive.
        target.portraitImage = null;
    }
}
