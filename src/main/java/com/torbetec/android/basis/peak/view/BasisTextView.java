/*
 * Text view that turns on subpixel text positioning and uses the typeface from
 * TypefaceUtil.getExtraLightTypeface, except in the layout editor.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

/**
 * A simple custom view
 */
public class BasisTextView extends TextView {
    public BasisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if ( !isInEditMode() ) {
            // The flag is OR-ed in, so flags already set on the paint stay set.
            super.setPaintFlags(super.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getExtraLightTypeface(context, attrs));
        }
    }
}
