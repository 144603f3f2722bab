/*
 * Keeps a ToggleButton square by letting it measure normally and then setting its height to the
 * measured width.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SquareImageToggleButton extends ToggleButton {

	public SquareImageToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Read after super.onMeasure, so the width is the result of this pass.
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

}
