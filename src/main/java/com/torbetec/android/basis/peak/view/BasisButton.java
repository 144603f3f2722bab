/*
 * A Button that uses the condensed extra-light typeface with subpixel text and shows its text in
 * capitals. None of this is applied in the layout editor. It can only be built with a Context and
 * an AttributeSet.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisButton extends Button {
    
    public BasisButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            super.setTypeface(TypefaceUtil.getCondExtraLightTypeface(context, attrs));
            super.setAllCaps(true);
        }
    }
}
