/*
 * A Button styled with the condensed book typeface, the subpixel text flag and all-caps text.
 * Outside the layout editor, this runs on every instance built from attributes.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisButtonCondensedBook extends Button {
	
	public BasisButtonCondensedBook(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
	        super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	        super.setTypeface(TypefaceUtil.getCondBookTypeface(context, attrs));
	        super.setAllCaps(true);
	    }
	}
}
