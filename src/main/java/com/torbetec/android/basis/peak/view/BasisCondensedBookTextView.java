/*
 * A TextView that, outside the layout editor, switches on subpixel text and takes the condensed
 * book typeface that TypefaceUtil picks from the view's attributes.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbetec.android.basis.peak.util.TypefaceUtil;

public class BasisCondensedBookTextView extends TextView {
	
	public BasisCondensedBookTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
	        super.setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	        super.setTypeface(TypefaceUtil.getCondBookTypeface(context, attrs));
	    }
	}
}
