/*
 * A Button that uses the book typeface with subpixel text and forces its text to capitals. These
 * settings are skipped in edit mode, where the platform styling stays in place.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisButtonBook extends Button {

    public BasisButtonBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        if ( !isInEditMode( ) ) {
            super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getBookTypeface(context, attrs));
            super.setAllCaps(true);
        }
    }
}
