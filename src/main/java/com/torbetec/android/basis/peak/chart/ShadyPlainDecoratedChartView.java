/*
 * Hosts a web chart page in a GraphView and feeds it data for one exercise through an injected
 * JavaScript bridge. setup reads the exercise from the Bundle, configures the WebView, picks a
 * fresh graph id and registers with the bridge, and onResume then loads the page tagged with that
 * id. When the page reports completion, onPageComplete checks the id and asks the bridge for data
 * spanning the exercise plus five minutes on each side. The bridge's onDataLoadRequest callback
 * fetches that data from ChartDataService, pushes it to the page and zooms to the exercise, while
 * onPause and detach undo the bridge registrations.
 */
package com.torbetec.android.basis.peak.chart;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.Metric;
import com.torbetec.android.basis.peak.fragments.BasisFragment;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.core.Log;

import intel.poc.GraphView;
import intel.poc.JavascriptBridge;
import intel.poc.MyWebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * GraphView that shows a single activity feed exercise through the ShadyPlain JavaScript bridge,
 * without y axis, navigation arrows or zooming.
 */
public class ShadyPlainDecoratedChartView extends GraphView implements ChartViewInterface, JavascriptBridge.JavascriptListener
{
	/**
	 * Set by setup, and read without a null check by onPageComplete and onDataLoadRequest to get
	 * the data window and the zoom range.
	 */
	private ActivityFeedExercise exercise;

	@Inject
	JavascriptBridge bridge;

	@Inject
	ChartDataService chartDataService;

	/**
	 * Injection happens only for an application or Activity context; with any other context,
	 * bridge and chartDataService stay null.
	 */
	public ShadyPlainDecoratedChartView(Context context)
	{
		super(context);
		// inject the bridge and the chart data service from the application's object graph
		if (context instanceof BasisApplication)
		{
			((BasisApplication) context).getObjectGraph().inject(this);
		}
		else if (context instanceof Activity)
		{
			((BasisApplication) ((Activity) context).getApplication()).getObjectGraph().inject(this);
		}
	}

	public final void setSpinnerHandler(Handler handler)
	{
		bridge.setSpinnerHandler(handler);
	}
	
	@Override
	public final void setup(Bundle bundle)
	{
		// if a non-null bundle was sent to the page with the parcelable exercise in it, pull it out
		// (so we can zoom to it)
		exercise = (bundle == null) ? null : (ActivityFeedExercise)bundle.getParcelable( "ACTIVITY_FEED_EXERCISE" );
		
		final WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(false);
		GraphView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// A new random id is made on every setup; the page receives it as assignUuid, and
		// onPageComplete ignores completions that carry any other id.
		setGraphId( UUID.randomUUID() );
		bridge.addGraphViewAsJsCallable(this);
		bridge.listenToJs(this);

		// The page's script reaches the bridge under this name.
		this.addJavascriptInterface( bridge, "ShadyPlain" );
		this.setWebViewClient(new MyWebViewClient(bridge));
		this.setWebChromeClient(new WebChromeClient() {

			// Returning true tells the WebView that the console message has been handled.
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg)
			{
				final StringBuilder message = new StringBuilder()
						.append(cmsg.message())
						.append(" -- From line ")
						.append(cmsg.lineNumber())
						.append(" of ")
						.append(cmsg.sourceId());

				return true;
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID)
			{
				final StringBuilder msg = new StringBuilder().append(message).append(" -- From line ").append(lineNumber).append(" of ").append(sourceID);
			}
		});
		this.setLayerType( View.LAYER_TYPE_HARDWARE, null );
	}

	@Override
	public final void detach()
	{
		bridge.ignoreJs(this);
		bridge.removeGraphViewAsJsCallable(this);
	}

	@Override
	public final boolean takeSnapshot( Activity uiThread, final ExecutorService executor, final BasisFragment.OnSnapshotDoneListener listener )
	{
		// Only building and posting the runnable happens under the lock; with a non-null Activity,
		// the rendering runs later on the UI thread, outside the lock.
		synchronized( listener )
		{
			final Runnable run = new SnapshotTask(this, listener, executor);

			if( uiThread != null )
			{
				uiThread.runOnUiThread(run);
			}
			else
			{
				run.run();
			}
		}

		// Always false, whether the snapshot was posted or run directly.
		return false;
	}
	
	@Override
	public final void onPageComplete(String graphId)
	{
		Crashlytics.log(android.util.Log.VERBOSE, "ShadyPlainDecoratedChartView", "onPageLoadComplete() for graph id " + ((graphId == null) ? "((null))" : graphId));
		String startDate = null;
		String endDate   = null;
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try
		{
			// A null or malformed id makes fromString throw, and the catch below ignores the load;
			// an id that parses but differs from getGraphId also returns early.
			final UUID loadId = UUID.fromString( graphId );
			if( this.getGraphId() == null )
			{
				Crashlytics.log(android.util.Log.DEBUG, "ShadyPlainDecoratedChartView", "graph id " + graphId + " is not this view's graph; this view hasn't requested a load yet");
				return;
			}
			else if( !this.getGraphId().equals(loadId) )
			{
				Crashlytics.log(android.util.Log.DEBUG, "ShadyPlainDecoratedChartView", "graph id " + graphId + " is not the id that this view expects, which is " + this.getGraphId().toString() );
				return;
			}			
		}
		catch( Exception paranoid )
		{
			Crashlytics.log(android.util.Log.WARN, "ShadyPlainDecoratedChartView", "graph id " + ((graphId == null) ? "((null))" : graphId) + "was not parseable as a UUID; it's been ignored as a valid load");
			return;
		}
		
		// enable all metrics, request the data around the exercise
		this.enableAllMetrics();
		try 
		{
			final JSONObject requestParams = new JSONObject();
			requestParams.put("graphId",graphId);

			// Example: an exercise from 10:00 to 10:30 is requested as 09:55 to 10:35, written in
			// the formatter's yyyy-MM-dd HH:mm form in the device time zone.
			final Date start = new DateTime( exercise.getStartTime() ).minusMinutes(5).toDate();
			final Date end = new DateTime( exercise.getEndTime() ).plusMinutes(5).toDate();

			startDate = formatter.format(start);
			endDate = formatter.format(end);
			
			requestParams.put("startDate", startDate);
			requestParams.put("endDate", endDate);

			bridge.nativeGetData(requestParams.toString(), null, "Reduced", "console.log");
		}
		catch (Exception e)
		{
			// Any failure in building the request, JSON or otherwise, is logged and no data
			// request is sent.
			Log.error("ShadyPlainDecoratedChartView", "JSON Parsing Exception", e);
			Crashlytics.logException(e);
		}
	}

	@Override
	public final void onDataLoadRequest(long startTime, long endTime, JSONObject options)
	{
		WebChartData data = fetchChartData(startTime, endTime, options);
		// fetchChartData returns null on any failure, in which case the page gets no data and is
		// not zoomed.
		if (data != null)
		{
			bridge.newDataLoaded( data, options );
			bridge.zoomToActivity( exercise.getStartTime(), exercise.getEndTime() );
		}
	}

	/**
	 * Selection and time-range events from the page are ignored by this view.
	 */
	@Override
	public final void onActivitySelected(ActivityFeedExercise exercise) {}
	
	@Override
	public final void onActivityDeselected() {}

	@Override
	public final void onTimeRangeChange(long startTime, long endTime) {}

	private WebChartData fetchChartData(long startTime, long endTime, JSONObject options)
	{
		WebChartData result = null;
		try
		{
			final Date start = new Date(startTime);
			final Date end = new Date(endTime);
			final boolean useReduced = (options == null) ? false : options.optBoolean( "useReducedDataSet", false );
			// Any exception from getChartData, from its get() or from the cast leaves result null.
			result = chartDataService.getChartData(start, end).get();
		}
		catch (Exception exp)
		{
			Log.error("ShadyPlainDecoratedChartView", "Fetch Exception: ", exp);
			Crashlytics.logException(exp);
			result = null;
		}
                return result;
	}

		@Override
	public void onPause()
	{
		super.onPause();

		// Mirrors onResume: while paused, the view neither listens to the page nor can be called
		// from it.
		bridge.ignoreJs(this);
		bridge.removeGraphViewAsJsCallable(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		bridge.listenToJs(this);
		bridge.addGraphViewAsJsCallable(this);
		
		// if 24 hour is set on the device, set 24 hour to widget
		final boolean is24HourEnabled = android.text.format.DateFormat.is24HourFormat(getContext());

		// Requires setup to have run first, since getGraphId() is dereferenced here; e.g. with
		// 24-hour time on, the URL ends in uses24HourTime=1.
		loadUrl( "file:///android_asset/index.html?"
					+ "graph=activity&"
					+ "showYaxis=0&"
					+ "showNavArrows=0&"
					+ "disableZoom=1&"
					+ "assignUuid=" + this.getGraphId().toString() + "&"
					+ "chartMetrics=heart_rate|steps|calories&"
					+ "uses24HourTime=" + ((is24HourEnabled) ? "1" : "0") );
	}
	
	private void enableAllMetrics()
	{
		// Skipped when injection did not fill bridge; otherwise every Metric value is enabled
		// before data is requested.
		if( bridge != null )
		{
			final Metric[] overlays = Metric.values();
			for( Metric overlay : overlays )
				bridge.setMetricEnabled(overlay);
		}
	}

	/*
	 * Renders the owning chart view into a new ARGB_8888 bitmap of the view's current size. The bitmap
	 * is then passed through DeliverSnapshot to the listener, via the executor when one is given and on the
	 * current thread otherwise.
	 */
	static class SnapshotTask implements Runnable
	{
		/**
		 * Package-visible because DeliverSnapshot reads it to reach the listener.
		 */
		final BasisFragment.OnSnapshotDoneListener listener;
		private ExecutorService executor;
		private ShadyPlainDecoratedChartView owner;

		SnapshotTask( ShadyPlainDecoratedChartView owner, final BasisFragment.OnSnapshotDoneListener listener,
					final ExecutorService executor )
		{
			this.owner = owner;
			this.listener = listener;
			this.executor = executor;
		}

		@Override
		public void run()
		{
			// create a workspace Bitmap that the canvas will render directly into
			try
			{
				// createBitmap throws when the width or height is zero, such as before layout; the
				// catch then logs the error and the listener is never called.
				final Bitmap bitmap = Bitmap.createBitmap(owner.getWidth(),
						owner.getHeight(), Bitmap.Config.ARGB_8888);
				final Canvas userCanvas = new Canvas(bitmap);

				// clear the drawing cache for the specified view
				owner.destroyDrawingCache();

				owner.draw(userCanvas);
				bitmap.prepareToDraw();

				// don't destroy the drawing cache for the specified view

				final Runnable downstream = new DeliverSnapshot( this, bitmap );

				if (executor != null)
				{
					executor.execute(downstream);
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

	/*
	 * Delivers a finished snapshot bitmap to the listener held by the enclosing SnapshotTask runnable, on
	 * whichever thread runs it.
	 */
	static class DeliverSnapshot implements Runnable
	{
		private Bitmap bitmap;
		private SnapshotTask outer;
		DeliverSnapshot( SnapshotTask outer, Bitmap bitmap )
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
}
