/*
 * Keeps a RelativeLayout square by measuring it normally, then setting its height to the measured
 * width.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children were measured against the original height spec, not the squared one.
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

}
