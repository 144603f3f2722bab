/*
 * A TextView given the condensed medium typeface from TypefaceUtil and subpixel text positioning.
 * The layout editor skips both and keeps the default font.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisCondensedMediumTextView extends TextView {
	
	public BasisCondensedMediumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
	        super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	        super.setTypeface(TypefaceUtil.getCondMediumTypeface(context, attrs));
	    }
	}
}
