/*
 * A TextView that sets the subpixel text flag and the book typeface from TypefaceUtil, which is
 * passed the view's attributes. The layout editor skips both and uses the default font.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisBookTextView extends TextView {

    public BasisBookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if ( !isInEditMode( ) ) {
            super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getBookTypeface(context, attrs));
        }
    }
}
