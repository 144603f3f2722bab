/*
 * Draws a thin, round-capped arc as a quadratic curve from the bottom-left to the bottom-right
 * corner, with its control point at the top centre. The curve therefore peaks at half the view
 * height; a height of 100 gives an apex at y 50.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbetec.android.basis.peak.R;

public class SleepArc extends View{
	
	private Paint paint;
	private Path path;
	
	

	public SleepArc(Context context) {
		super(context);
		
		initDrawing();
	}

	public SleepArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initDrawing();
	}

	public SleepArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawing();
	}
	
	private void initDrawing(){
		
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.brown_text));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setDither(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		
		path = new Path();
		
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int xStart = 0;
		int yStart = getHeight();
		int xControl = getWidth()/2;
		int yControl = 0;
		int xEnd = getWidth();
		int yEnd = getHeight();
		

		path.moveTo(xStart, yStart);
		path.quadTo(xControl, yControl, xEnd, yEnd);
		

		canvas.drawPath(path, paint);
		
		
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Starts an empty path on each size change, so points built for the old width and height
		// are dropped.
		path = new Path();
		
	}
	
	
}
