/*
 * Renders the owning chart view into a new ARGB_8888 bitmap of the view's current size. The bitmap
 * is then passed through $1$1 to the listener, via the executor when one is given and on the
 * current thread otherwise.
 */
package com.torbetec.android.basis.peak.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.fragments.BasisFragment;
import com.torbetec.android.core.Log;

import java.util.concurrent.ExecutorService;

class ShadyPlainDecoratedChartView$1 implements Runnable
{
	/**
	 * Package-visible because $1$1 reads it to reach the listener.
	 */
	final BasisFragment.OnSnapshotDoneListener listener;
	private ExecutorService elfThread;
	private ShadyPlainDecoratedChartView owner;

	ShadyPlainDecoratedChartView$1( ShadyPlainDecoratedChartView owner, final BasisFragment.OnSnapshotDoneListener listener,
				final ExecutorService elfThread )
	{
		this.owner = owner;
		this.listener = listener;
		this.elfThread = elfThread;
	}

	@Override
	public void run()
	{
		// create a workspace Bitmap that the canvas will render directly into
		try
		{
			// createBitmap throws when the width or height is zero, such as before layout; the
			// catch then logs the error and the listener is never called.
			final Bitmap view = Bitmap.createBitmap(owner.getWidth(),
					owner.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas userCanvas = new Canvas(view);

			// clear the drawing cache for the specified view
			owner.destroyDrawingCache();

			owner.draw(userCanvas);
			view.prepareToDraw();

			// don't destroy the drawing cache for the specified view

			final Runnable downstream = new ShadyPlainDecoratedChartView$1$1( this, view );

			if (elfThread != null)
			{
				elfThread.execute(downstream);
			}
			else
			{
				downstream.run();
			}
		}
		catch (Exception exp)
		{
			Log.error("ShadyPlainDecoratedChartView", "Exception: ", exp);
			Crashlytics.logException(exp);
		}
	}
}
