/*
 * Extends BasisCondensedTextView, whose constructor already applies the condensed extra-light
 * face, and then reapplies that face with Typeface.BOLD. The platform fakes bold if the face has
 * no bold variant. Edit mode skips both steps.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisCondensedBoldTextView extends BasisCondensedTextView {
	
	public BasisCondensedBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
	        super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	        super.setTypeface(TypefaceUtil.getCondExtraLightTypeface(context, attrs), Typeface.BOLD);
	    }
	}
}
