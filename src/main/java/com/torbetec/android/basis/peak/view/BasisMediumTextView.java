/*
 * A TextView given the medium typeface from TypefaceUtil and the subpixel text flag. Like the
 * other views here, it skips both in the layout editor.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisMediumTextView extends TextView {
    public BasisMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getMediumTypeface(context, attrs));
        }
    }
}
