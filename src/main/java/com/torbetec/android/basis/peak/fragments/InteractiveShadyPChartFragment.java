/*
 * Hosts a chart page from the app's assets in a GraphView and connects it to the injected
 * JavascriptBridge, which carries page events back into this fragment's listener methods. The
 * lifecycle order matters: onCreate injects fields and reads the exercise, onCreateView builds the
 * web view, onActivityCreated takes the parent as DataSource, and onResume gives the view a fresh
 * UUID and loads a URL carrying it. When the page reports completion with a matching id, the
 * fragment sets which metrics are enabled from the parent's ChartPresentation and requests data
 * for a date range. Later range changes, data loads and activity selections from the page go to
 * the parent DataSource, mostly on the UI thread.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.chart.data.Axis;
import com.torbetec.android.basis.peak.comparator.ActivityFeedExerciseComparator;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.Metric;
import com.torbetec.android.core.Log;

import intel.poc.GraphView;
import intel.poc.JavascriptBridge;
import intel.poc.MyWebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * A fragment that shows a Shady chart in a WebView
 */
public class InteractiveShadyPChartFragment extends BasisFragment
    implements JavascriptBridge.JavascriptListener {
  /**
   * Loaded first in onResume, then replaced at once by a URL for the same page that also carries
   * the graph id and the clock format.
   */
  private static String DEFAULT_GRAPH_URL =
      "file:///android_asset/index.html?showYaxis=1&showNavArrows=1";

  /**
   * Implemented by the parent fragment. It receives range, data and exercise changes from the
   * chart, and its ChartPresentation decides which metrics are shown and which dates are
   * requested.
   */
  public interface DataSource {
    void onRangeChanged(Axis<Date> timespan);

    void onDataUpdated(long triggerTimestamp, long corridorTimestamp, String data);

    void onExerciseChanged(ActivityFeedExercise exercise);

    InteractiveShadyPChartWithSummaryFragment.ChartPresentation getChartPresentation();
  }

  /**
   * Set only in onActivityCreated, and only when the parent fragment implements DataSource. When
   * it is null, onPageComplete falls back to default params and onTimeRangeChange does nothing.
   */
  private DataSource dataSource;
  @Inject JavascriptBridge javascriptBridge;
  @Inject protected ActivityFeedExerciseComparator exerciseComparator;
  private GraphView graphView;
  /**
   * Read from the "EXERCISE" argument. When present, buildDefaultParams requests that exercise's
   * whole calendar day instead of the last 24 hours.
   */
  private ActivityFeedExercise exercise;

  private ScheduledThreadPoolExecutor timelineUpdateExecutor = new ScheduledThreadPoolExecutor(1);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The @Inject fields, including javascriptBridge, are filled by the object graph right after
    // this call and are used from onCreateView onward.
    super.onCreate(savedInstanceState);
    ((BasisApplication) getActivity().getApplication()).getObjectGraph().inject(this);
    // The fragment must be created with an arguments Bundle. The exercise entry itself may be
    // absent, which leaves exercise null.
    exercise = getArguments().getParcelable("EXERCISE");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    graphView = new GraphView(getActivity());
    final WebSettings webSettings = graphView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowFileAccessFromFileURLs(true);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    GraphView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    /** Add a JavascriptInterface that will let html communicate with java */
    graphView.addJavascriptInterface(javascriptBridge, "ShadyPlain");
    graphView.setWebViewClient(new MyWebViewClient(javascriptBridge));
    // Returning true from the ConsoleMessage variant marks each page console message as handled,
    // so WebView skips its default console logging.
    graphView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String myValue =
            consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId();
        return true;
      }

      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        String myValue = message + " -- From line " + lineNumber + " of " + sourceID;
      }
    });
    graphView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    graphView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    return graphView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // getParentFragment() must be non-null, so this fragment is expected to be nested in another
    // fragment. A parent that does not implement DataSource leaves dataSource null.
    if (DataSource.class.isAssignableFrom(getParentFragment().getClass())) {
      dataSource = (DataSource) getParentFragment();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // While paused, the fragment stops receiving page callbacks and the view is no longer callable
    // from the bridge. onResume registers both again under a new graph id.
    javascriptBridge.ignoreJs(this);
    javascriptBridge.removeGraphViewAsJsCallable(graphView);
  }

  @Override
  public void onResume() {
    super.onResume();
    javascriptBridge.listenToJs(this);

    // graphView is null before onCreateView and after onDestroy; in that case nothing is
    // registered or loaded.
    if (graphView != null) {
      // Generate random graph id
      graphView.setGraphId(UUID.randomUUID());

      // Tell javascript bridge about this graph
      javascriptBridge.addGraphViewAsJsCallable(graphView);

      // Load index.html from assets
      graphView.loadUrl(DEFAULT_GRAPH_URL);

      // Pass graph id as parameter inside of url
      int uses24HourTime = DateFormat.is24HourFormat(getActivity()) ? 1 : 0;
      // assignUuid hands the page the id it later reports back to onPageComplete. uses24HourTime
      // is 1 or 0 from the device clock setting; for example, a device set to 24-hour time gets
      // uses24HourTime=1.
      String urlWithUuid = "file:///android_asset/index.html?"
          + "graph=activity&showYaxis=1&showNavArrows=1&assignUuid="
          + graphView.getGraphId().toString()
          + "&uses24HourTime="
          + uses24HourTime;
      graphView.loadUrl(urlWithUuid);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    javascriptBridge.ignoreJs(this);
    javascriptBridge.removeGraphViewAsJsCallable(graphView);
    // Cleared so that a later onResume skips registration and loading.
    graphView = null;
  }

  @Override
  final public void onPageComplete(final String id) {
    Crashlytics.log(android.util.Log.VERBOSE, "InteractiveShadyPChartFragment",
        "onPageLoadComplete() for graph id " + (id == null ? "((null))" : id));

    final UUID requestingGraphUuid;
    try {
      requestingGraphUuid = UUID.fromString(id);

      if (graphView.getGraphId() == null) {
        Crashlytics.log(android.util.Log.DEBUG, "InteractiveShadyPChartFragment",
            "graph id " + id + " is not this fragment's graph; this fragment hasn't requested a load yet");
        return;
      }

      if (!graphView.getGraphId().equals(requestingGraphUuid)) {
        Crashlytics.log(android.util.Log.DEBUG, "InteractiveShadyPChartFragment",
            "graph id " + id + " is not the id that this fragment expects, which is " + graphView.getGraphId()
                .toString());
        return;
      }

    } catch (Exception e) {
      Crashlytics.log(android.util.Log.WARN, "InteractiveShadyPChartFragment",
          "graph id " + (id == null ? "((null))" : id) + "was not parseable as a UUID; it's been ignored as a valid load");
      return;
    }

    onComplete();

    try {
      JavascriptBridge shadyApi = javascriptBridge;
      JSONObject params;

      // With a ChartPresentation from the parent, the request follows its start, end and optional
      // region of interest. Otherwise it falls back to the exercise day or the last 24 hours.
      if (this.dataSource != null && this.dataSource.getChartPresentation() != null) {
        params = buildRoiParams(id);
      } else {
        params = buildDefaultParams(id);
      }

      // Request the chart data once the page has loaded
      shadyApi.nativeGetData(params.toString(), null, "Reduced", "console.log");
      // Both requests share the same serialized params, so the reduced series and the activity
      // data cover the same dates.
      shadyApi.nativeGetActivityData(params.toString(), null, "console.log");
    } catch (Exception e) {
      com.torbetec.android.core.Log.error("InteractiveShadyPChartFragment", "JSON Parsing Exception: ", e);
      Crashlytics.logException(e);
    }
  }

  /**
   * Puts graphId, startDate and endDate from the presentation, plus roiStartDate and roiEndDate
   * only when hasRoi() is true. Dates use "yyyy-MM-dd HH:mm" in the default time zone, so seconds
   * are dropped and 14:05:59 becomes "14:05". If a put or format throws, the error is logged and
   * the partly filled object is still returned.
   */
  private JSONObject buildRoiParams(String graphId) {
    JSONObject params = new JSONObject();
    java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    try {
      params.put("graphId", graphId);
      params.put("startDate",
          dateFormat.format(dataSource.getChartPresentation().startDate));
      params.put("endDate", dateFormat.format(dataSource.getChartPresentation().endDate));

      if (dataSource.getChartPresentation().hasRoi()) {
        params.put("roiStartDate",
            dateFormat.format(dataSource.getChartPresentation().getRoiStart()));
        params.put("roiEndDate", dateFormat.format(dataSource.getChartPresentation().getRoiEnd()));
      }
    } catch (Exception e) {
      com.torbetec.android.core.Log.error("InteractiveShadyPChartFragment", "JSON Parsing Exception: ", e);
      Crashlytics.logException(e);
    }
    return params;
  }

  /**
   * Without an exercise, the range runs from 86,400,000 ms (24 hours) before now up to now. With
   * an exercise, both ends fall on the calendar day of its start time: an exercise starting at
   * 07:30 yields 00:00 to 23:59 of that day. Only hour and minute are changed, and the format
   * hides the seconds. Returns null if anything throws.
   */
  private JSONObject buildDefaultParams(String graphId) {
    JSONObject params = new JSONObject();
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      params.put("graphId", graphId);
      Date now = new Date();

      if (exercise == null) {
        params.put("startDate", dateFormat.format(new Date(now.getTime() - 86400000L)));
        params.put("endDate", dateFormat.format(now));
      } else {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(exercise.getStartTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        params.put("startDate", dateFormat.format(calendar.getTime().getTime()));
        calendar.setTime(exercise.getStartTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        params.put("endDate", dateFormat.format(calendar.getTime().getTime()));
      }
    } catch (Exception e) {
      com.torbetec.android.core.Log.error("InteractiveShadyPChartFragment", "date params forming exception: ", e);
      Crashlytics.logException(e);
      return null;
    }
    return params;
  }

  /**
   * Walks every Metric value so that each one is explicitly enabled or disabled, according to
   * whether the presentation's metrics contain it. Does nothing when dataSource is null;
   * otherwise its ChartPresentation must be non-null.
   */
  public final void onComplete() {
    final JavascriptBridge shadyApi = this.javascriptBridge;
    if (shadyApi != null && dataSource != null) {
      InteractiveShadyPChartWithSummaryFragment.ChartPresentation presentation =
          dataSource.getChartPresentation();
      for (Metric metric : Metric.values()) {
        if (presentation.metrics.contains(metric)) {
          shadyApi.setMetricEnabled(metric);
        } else {
          shadyApi.setMetricDisabled(metric);
        }
      }
    }
  }

  /**
   * Returns early when the fragment is detached or has no DataSource. Otherwise the millisecond
   * bounds are wrapped as Dates in an Axis and delivered to the parent through runOnUiThread, so
   * the parent sees the change on the UI thread.
   */
  @Override final public void onTimeRangeChange(final long start, final long end) {
    if (getActivity() == null || dataSource == null) {
      return;
    }

    final InteractiveShadyPChartFragment fragment = this;
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        fragment.dataSource.onRangeChanged(new Axis<Date>(new Date(start), new Date(end)));
      }
    });
  }

  @Override final public void onDataLoadRequest(long start, long end, JSONObject data) {
    // A null payload is passed on as the empty JSON object "{}". This call reaches the parent
    // directly on the calling thread, not through runOnUiThread.
    if (dataSource == null) {
      return;
    }
    dataSource.onDataUpdated(start, end, data == null ? "{}" : data.toString());
  }

  /**
   * Works as a toggle on the UI thread. Selecting nothing, or the exercise the presentation
   * already shows (as judged by the comparator), sends null to clear the selection. Any other
   * exercise becomes the new selection.
   */
  @Override final public void onActivitySelected(final ActivityFeedExercise activity) {
    final InteractiveShadyPChartFragment fragment = this;
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {

        if (activity == null) {
          fragment.dataSource.onExerciseChanged(null);
        } else if (fragment.exerciseComparator.isSameExercise(activity,
            fragment.dataSource.getChartPresentation().getExercise())) {
          fragment.dataSource.onExerciseChanged(null);
        } else {
          fragment.dataSource.onExerciseChanged(activity);
        }
      }
    });
  }

  /**
   * Clears the parent's exercise selection on the UI thread.
   */
  @Override final public void onActivityDeselected() {
    final InteractiveShadyPChartFragment fragment = this;
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        fragment.dataSource.onExerciseChanged(null);
      }
    });
  }
}
