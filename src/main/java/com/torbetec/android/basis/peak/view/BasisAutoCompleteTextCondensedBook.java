/*
 * An AutoCompleteTextView that turns on subpixel text positioning and applies TypefaceUtil's
 * condensed book typeface, chosen with the view's attributes. Both are skipped in the layout
 * editor, where the platform font stays.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisAutoCompleteTextCondensedBook extends AutoCompleteTextView {
    
    public BasisAutoCompleteTextCondensedBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getCondBookTypeface(context, attrs));
        }
    }
}
