/*
 * An EditText whose text uses the condensed extra-light typeface and subpixel positioning, both
 * applied only when the view is not shown in the layout editor.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisEditText extends EditText {
    
    public BasisEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getCondExtraLightTypeface(context, attrs));
        }
    }
}
