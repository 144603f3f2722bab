/*
 * Radio button whose text uses subpixel positioning and the typeface that
 * TypefaceUtil.getCondExtraLightTypeface returns for the given context and attributes.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

/**
 * A simple custom view
 */
public class BasisRadioButton extends RadioButton {
    public BasisRadioButton( Context context, AttributeSet attrs ) {
        super(context, attrs);
        // This setup is skipped in the layout editor preview, which then shows the default font.
        if ( !isInEditMode() ) {
            super.setPaintFlags(super.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getCondExtraLightTypeface(context, attrs));
        }
    }
}
