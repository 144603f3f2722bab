/*
 * Delivers a finished snapshot bitmap to the listener held by the enclosing $1 runnable, on
 * whichever thread runs it.
 */
package com.torbetec.android.basis.peak.chart;

import android.graphics.Bitmap;

class ShadyPlainDecoratedChartView$1$1 implements Runnable
{
	private Bitmap bitmap;
	private ShadyPlainDecoratedChartView$1 outer;
	ShadyPlainDecoratedChartView$1$1( ShadyPlainDecoratedChartView$1 outer, Bitmap bitmap )
	{
		this.outer = outer;
		this.bitmap = bitmap;
	}

	@Override
	public void run()
	{
		outer.listener.onSnapshotDone(bitmap);
	}
}
