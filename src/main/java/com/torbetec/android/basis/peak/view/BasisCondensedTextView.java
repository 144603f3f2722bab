/*
 * The base condensed label: a TextView that, outside edit mode, sets subpixel text and the
 * condensed extra-light typeface. Other views here extend it or create it in code.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisCondensedTextView extends TextView {
	
	public BasisCondensedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
	        super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	        super.setTypeface(TypefaceUtil.getCondExtraLightTypeface(context, attrs));
	    }
	}
}
