/*
 * Declares the lifecycle a chart view follows: it is set up from a Bundle, resumed and paused
 * along with its host, detached, and asked to render a snapshot bitmap for a listener. The caller
 * chooses the threads used for the rendering and for the callback.
 */
package com.torbetec.android.basis.peak.chart;

import android.app.Activity;
import android.os.Bundle;

import com.torbetec.android.basis.peak.fragments.BasisFragment;

import java.util.concurrent.ExecutorService;

/**
 * Interface for a chart display that can be set up, detached from its JavaScript bridge and
 * rendered into a snapshot.
 */
public interface ChartViewInterface
{
	public void setup(Bundle bundle);
	
	public void detach();

	public void onResume();
	
	public void onPause();
	
	/**
	 * Render the view into a bitmap and hand it to the listener.
	 *
	 * @param executor
	 * 		Runs the listener callback; if null, the callback is run directly.
	 *
	 * @param uiThread
	 *      Activity on whose UI thread the rendering is done; if null, the rendering is done on
	 *      the calling thread.
	 *
	 * @param listener
	 * 		The listener to be notified when the snapshot is ready.
	 */
	public boolean takeSnapshot(Activity uiThread, ExecutorService executor, BasisFragment.OnSnapshotDoneListener listener);
}
