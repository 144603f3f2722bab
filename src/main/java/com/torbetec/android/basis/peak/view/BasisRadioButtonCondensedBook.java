/*
 * Radio button that draws its text with subpixel positioning, in the typeface
 * TypefaceUtil.getCondBookTypeface picks for the context and XML attributes.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisRadioButtonCondensedBook extends RadioButton {

    public BasisRadioButtonCondensedBook( Context context, AttributeSet attrs ) {
        super(context, attrs);
        if ( !(isInEditMode()) ) {
            // OR-ing the flag in keeps every flag the text paint already has.
            super.setPaintFlags(super.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getCondBookTypeface(context, attrs));
        }
    }
}
