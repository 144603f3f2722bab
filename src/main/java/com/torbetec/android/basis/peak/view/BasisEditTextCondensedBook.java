/*
 * An EditText that adds the subpixel text flag and the condensed book typeface from TypefaceUtil,
 * chosen with the view's attributes. In edit mode it keeps the platform font.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisEditTextCondensedBook extends EditText {

    public BasisEditTextCondensedBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        if ( !isInEditMode() ) {
            super.setPaintFlags( getPaintFlags( ) | Paint.SUBPIXEL_TEXT_FLAG );
            super.setTypeface( TypefaceUtil.getCondBookTypeface( context, attrs ) );
        }
    }
}
