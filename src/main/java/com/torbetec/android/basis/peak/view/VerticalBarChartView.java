package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.torbetec.android.basis.peak.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one horizontal bar per value, stacked from the top, each as tall as
 * feed_chart_bar_height. The bars grow from the edge shared with the mirrored chart: from the
 * right edge for TO_LEFT and from the left edge for TO_RIGHT. A bar is value / maxValue of the
 * width long, at most the whole width; a null value leaves its row empty.
 */
public class VerticalBarChartView extends View {

	public enum Direction {
		TO_LEFT, TO_RIGHT
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Float> values = new ArrayList<>();
	private Direction direction = Direction.TO_RIGHT;
	private float maxValue;

	public VerticalBarChartView(final Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
	}

	public final void setData(final List<Float> values, final Direction direction, final int colorResId, final float maxValue) {
		this.values.clear();
		if (values != null) {
			this.values.addAll(values);
		}
		this.direction = direction;
		this.maxValue = maxValue;
		paint.setColor(getResources().getColor(colorResId));
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (maxValue <= 0) {
			return;
		}
		final float barHeight = getResources().getDimension(R.dimen.feed_chart_bar_height);
		final int width = getWidth();
		for (int i = 0; i < values.size(); i++) {
			final Float value = values.get(i);
			if (value == null) {
				continue;
			}
			final float length = Math.min(1f, Math.max(0f, value / maxValue)) * width;
			final float top = i * barHeight;
			if (direction == Direction.TO_LEFT) {
				canvas.drawRect(width - length, top, width, top + barHeight, paint);
			} else {
				canvas.drawRect(0, top, length, top + barHeight, paint);
			}
		}
	}
}
