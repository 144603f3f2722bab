/*
 * Connects chart and activity web pages to native code. Methods marked @JavascriptInterface take
 * calls from page script, post the work through a Handler, and then either announce it to weakly
 * held JavascriptListener objects or build a data reply. Every outgoing message is a JavaScript
 * call string that callJSCallback evaluates on the main thread in each registered GraphView. A
 * data request goes from loadData through nativeGetData, which normalizes the dates and writes the
 * callback names into the params JSON, and on to listeners through onDataLoadRequest; that same
 * JSON can come back as contextData to newDataLoaded, which converts the samples and calls the
 * named page function. Activity requests fetch feed days from the injected ActivityService, cache
 * them, and return exercises as JSON, while optional CSV call logging writes to a file in the
 * public Downloads directory.
 */
package intel.poc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.Metric;
import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.CheckedReducer;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.web.data.WebChartData;

import intel.poc.basis.ChartDataSampler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves as a bridging point between the web and the native
 * worlds.
 */
public class JavascriptBridge {

    /**
     * Page function called by the bounded newDataLoaded overload when conversion yields no data;
     * unlike the other error paths, the page does not choose this name.
     */
    public static final String JSMETHOD_GENERALERROR = "errorCB";

    /**
     * The keys declared from here to the metrics key are read from the params JSON that the page
     * sends, or are written into it by nativeGetData, and newDataLoaded reads the same keys back
     * from contextData, so renaming one breaks the round trip.
     */
    public static final String JSPARAM_NAME_NEWDATARECEIVEDMETHOD = "jsCallback";

    public static final String JSPARAM_NAME_ERRORCALLBACKMETHOD = "jsErrorCallback";
    public final static String JSPARAM_NAME_GRAPHID = "graphId";
    public final static String JSPARAM_NAME_DATASETTYPE = "directionStr";

    /**
     * Fallback data function used when the page passes no valid jsCallback, and the fixed target
     * of the bounded newDataLoaded overload.
     */
    public static final String JSMETHOD_NEWDATARECEIVED = "newDataReceived";

    public static final String JSPARAM_NAME_STARTDATE = "startDate";
    public static final String JSPARAM_NAME_ENDDATE = "endDate";
    public static final String JSPARAM_NAME_NUMBEROFPOINTS = "numOfPoints";
    public static final String JSPARAM_NAME_ROISTARTDATE = "roiStartDate";
    public static final String JSPARAM_NAME_ROIENDDATE = "roiEndDate";
    public static final String JSPARAM_NAME_DOACTIVITYFETCH = "doActivityFetch";
    public static final String JSPARAM_NAME_USEREDUCED = "useReducedDataSet";
    public static final String JSPARAM_NAME_METRICSSELECTOR = "metrics";

    public static final String JSPARAM_VALUE_METRICSSELECTOR_ALL = "[\"*\"]";
    public static final String JSPARAM_VALUE_GRAPHID_ANYGRAPH = "*";

    /**
     * Fallback used by nativeGetActivityData when the page passes no valid activity callback name.
     */
    public static final String JSMETHOD_NEWACTIVITYDATARECEIVED = "newActivityDataReceived";

    public static final String JSPARAM_VALUE_DATASETTYPE_FULLDATASET = "Full";
    public static final String JSPARAM_VALUE_DATASETTYPE_REDUCEDDATASET = "Reduced";
    /**
     * The bounded newDataLoaded overload uses the reduced conversion only when
     * greatestNumberOfSamples exceeds this value, so exactly 400 samples are still sent in full.
     */
    public static final int MAX_NUMBER_OF_POINTS_BEFORE_REDUCTION = 400;

    private static final String TAG = "JavascriptBridge";

    /**
     * Matches one JavaScript identifier or a dotted chain of them, e.g. graphInstance.onData or
     * $cb_1; alert(1), a..b and the empty string fail. Only names that pass are spliced into
     * evaluated script.
     */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * Null gives false rather than an exception, so callers can pass optional callback names
     * without checking them first.
     */
    private static boolean isJsFunctionName(String name) {
        return name != null && JS_FUNCTION_NAME.matcher(name).matches();
    }

    /**
     * JSONObject.quote yields a double-quoted, escaped literal that is also valid JavaScript; null
     * becomes the bare null literal, not the quoted text "null".
     */
    private static String jsString(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }


    /**
     * Visitor that runOnGraphView applies to each live registered graph view.
     */
    interface RunOnGraphViewFn {
        void onGraphView(GraphView view);
    }

    /**
     * Visitor that announceJs applies to each live listener.
     */
    interface AnnounceFn {
        void notifyListener(JavascriptListener listener);
    }

    public interface JavascriptListener {
        void onPageComplete(String pageName);

        void onTimeRangeChange(long startMillis, long endMillis);

        void onDataLoadRequest(long specStartMillis, long specEndMillis, JSONObject jsCallbackData);

        void onActivitySelected(ActivityFeedExercise activity);

        void onActivityDeselected();
    }

    /**
     * Set once in the constructor and used as the Context for preferences, toasts and media scans.
     */
    Application mApplicationContext;
    GraphFilterLib graphFilter;
    /**
     * Filled by the injection adapter inside the constructor; getActivityData waits on the results
     * of its getFeedDay calls.
     */
    @Inject
    ActivityService activityService;

    private ChartDataSampler mChartDataSampler = new ChartDataSampler();

    /**
     * Optional. When it is set, nativeGetData and newDataLoaded call dispatchMessage on it
     * synchronously on the calling thread, with arg1 2 for a Reduced request and arg1 1 for a Full
     * result.
     */
    private Handler mSpinnerHandler = null;
    public void setSpinnerHandler(Handler spinnerHandler) {
        mSpinnerHandler = spinnerHandler;
    }


    /**
     * Listeners are held weakly, so registering one does not keep it alive. Cleared references are
     * pruned lazily by duplicated and findListener, and all access is guarded by synchronizing on
     * this list.
     */
    final List<WeakReference<JavascriptListener>> mJavaScriptListeners = new ArrayList<>();

    /**
     * Walks the whole list, removing null or cleared references as it goes, and reports whether an
     * equal listener is present. The caller must hold the list's lock, because the iterator
     * changes the list.
     */
    boolean duplicated(JavascriptListener listener) {
        boolean duplicate = false;
        Iterator<WeakReference<JavascriptListener>> listenerItr = mJavaScriptListeners.iterator();
        while (listenerItr.hasNext()) {
            WeakReference<JavascriptListener> ref = listenerItr.next();
            if(ref == null) {
                listenerItr.remove();
            } else {
                JavascriptListener lsnr = ref.get();
                if(lsnr == null) {
                    listenerItr.remove();
                } else if (lsnr.equals(listener)) {
                    duplicate = true;
                }
            }
        }
        return duplicate;
    }

    /**
     * Returns the iterator positioned just after the equal listener, so the caller can drop that
     * entry with remove(); returns null if there is none. Pruning stops at the match, so cleared
     * references after it stay until a later scan.
     */
    Iterator<WeakReference<JavascriptListener>> findListener(JavascriptListener listener) {
        Iterator<WeakReference<JavascriptListener>> listenerItr = mJavaScriptListeners.iterator();
        while (listenerItr.hasNext()) {
            WeakReference<JavascriptListener> ref = listenerItr.next();
            if(ref == null) {
                listenerItr.remove();
            } else {
                JavascriptListener lsnr = ref.get();
                if(lsnr == null) {
                    listenerItr.remove();
                } else if (lsnr.equals(listener)) {
                    return listenerItr;
                }
            }
        }
        return null;
    }

    /**
     * Null is ignored, and a listener that is already registered is not added a second time.
     */
    public void listenToJs(JavascriptListener listener) {
        if(listener == null)
            return;
        synchronized (mJavaScriptListeners) {
            if (!duplicated(listener))
                mJavaScriptListeners.add(new WeakReference<JavascriptListener>(listener));
        }
    }

    /**
     * Unregisters by equality; a null or unknown listener changes nothing.
     */
    public void ignoreJs(JavascriptListener listener) {
        if(listener == null)
            return;
        synchronized (mJavaScriptListeners) {
            Iterator<WeakReference<JavascriptListener>> foundItr = findListener(listener);
            if(foundItr != null)
                foundItr.remove();
        }
    }

    void announceJsPageComplete(final String pageName) {
        announceJs(new AnnounceFn() {
            @Override
            public void notifyListener(JavascriptListener listener) {
                listener.onPageComplete(pageName);
            }
        });
    }

    void announceJsTimeRangeChange(final long startMillis, final long endMillis) {
        announceJs(new AnnounceFn() {
            @Override
            public final void notifyListener(JavascriptListener listener) {
                listener.onTimeRangeChange(startMillis, endMillis);
            }
        });
    }

    void announceJsDataLoadRequest(final long specStartMillis, final long specEndMillis, final JSONObject callbackJsData) {
        announceJs(new AnnounceFn() {
            @Override
            public void notifyListener(JavascriptListener listener) {
                listener.onDataLoadRequest(specStartMillis, specEndMillis, callbackJsData);
            }
        });
    }

    /**
     * Copies the list under the lock and notifies outside it, so a listener can call listenToJs or
     * ignoreJs from its callback without a ConcurrentModificationException or a deadlock. Cleared
     * references in the copy are skipped.
     */
    void announceJs(AnnounceFn announceFn) {
        List<WeakReference<JavascriptListener>> listeners;
        synchronized (mJavaScriptListeners) {
            listeners = new ArrayList<>(mJavaScriptListeners);
        }
        for (WeakReference<JavascriptListener> listenerWRef : listeners) {
            JavascriptListener listener = listenerWRef.get();
            if (listener != null)
                announceFn.notifyListener(listener);
        }
    }

    /**
     * Views that receive evaluated script. They are held weakly, guarded by synchronizing on this
     * list, and follow the same pruning and duplicate rules as the listener list.
     */
    final List<WeakReference<GraphView>> mRegisteredGraphViews = new ArrayList<>();


    boolean duplicated(GraphView graphView) {
        boolean duplicate = false;
        Iterator<WeakReference<GraphView>> registeredGVItr = mRegisteredGraphViews.iterator();
        while (registeredGVItr.hasNext()) {
            WeakReference<GraphView> ref = registeredGVItr.next();
            if(ref == null) {
                registeredGVItr.remove();
            } else {
                GraphView gv = ref.get();
                if(gv == null) {
                    registeredGVItr.remove();
                } else if (gv.equals(graphView)) {
                    duplicate = true;
                }
            }
        }
        return duplicate;
    }

    Iterator<WeakReference<GraphView>> findGraphView(GraphView graphView) {
        Iterator<WeakReference<GraphView>> registeredGVItr = mRegisteredGraphViews.iterator();
        while (registeredGVItr.hasNext()) {
            WeakReference<GraphView> ref = registeredGVItr.next();
            if(ref == null) {
                registeredGVItr.remove();
            } else {
                GraphView gv = ref.get();
                if(gv == null) {
                    registeredGVItr.remove();
                } else if (gv.equals(graphView)) {
                    return registeredGVItr;
                }
            }
        }
        return null;
    }

    /**
     * Null is ignored, and equal views are registered only once.
     */
    public void addGraphViewAsJsCallable(GraphView graphView) {
        if(graphView == null)
            return;
        synchronized (mRegisteredGraphViews) {
            if (!duplicated(graphView))
                mRegisteredGraphViews.add(new WeakReference<GraphView>(graphView));
        }
    }

    public void removeGraphViewAsJsCallable(GraphView graphView) {
        if(graphView == null)
            return;
        synchronized (mRegisteredGraphViews) {
            Iterator<WeakReference<GraphView>> foundItr = findGraphView(graphView);
            if(foundItr != null)
                foundItr.remove();
        }
    }

    /**
     * Takes a snapshot and then iterates, as announceJs does, so the callback may register or
     * unregister views while it runs.
     */
    void runOnGraphView(RunOnGraphViewFn onGraphView) {
        List<WeakReference<GraphView>> chardataListeners;
        synchronized (mRegisteredGraphViews) {
            chardataListeners = new ArrayList<>(mRegisteredGraphViews);
        }
        for (WeakReference<GraphView> chardataListenerWRef : chardataListeners) {
            GraphView gv = chardataListenerWRef.get();
            if (gv != null)
                onGraphView.onGraphView(gv);
        }
    }


    /**
     * Feed days from the latest getActivityData call. Set it only through
     * setLastActivityFeedResult so that the cached union stays in step.
     */
    ActivityFeedDay[] lastActivityFeedResult = null;

    // Union of the items of lastActivityFeedResult, built once and cleared whenever lastActivityFeedResult is set
    final List<ChartableActivityFeedItem> lastActivityFeedResultsUnion = new ArrayList<>();


    /**
     * Stays null unless initLogFile ran while external storage was mounted. logToFile writes
     * nothing while it is null, and deleteOldLogs keeps the file it names.
     */
    File logFile;

    /**
     * app must be a BasisApplication, or the cast below throws.
     */
    public JavascriptBridge(Application app) {
        mApplicationContext = app;
        BasisApplication basisApplication = (BasisApplication)app;
        // Injection runs first so that activityService is set before any other use of this bridge.
        basisApplication.getObjectGraph().inject(this);

        graphFilter = new GraphFilterBridgeLib(app);

        File cacheDir = app.getCacheDir();

        // Reads the stored preference, so logging switched on in an earlier session creates a new
        // log file each time a bridge is constructed.
        boolean enableLogging = loggingOptionEnabled("LOGGING_ENABLED");
        if (enableLogging) {
            initLogFile();
        }

        if (cacheDir.canWrite()) {
            String dbPath = cacheDir.getAbsolutePath() + "/" + "basis.db";
            Log.d(TAG, "Cache File Dir: " + cacheDir + " is writable");
            boolean dbExists = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DATABASE_LOADED", false);
        } else {
            Log.e(TAG, "No write access to directory: " + cacheDir.getAbsolutePath());
        }
    }

    /**
     * Creates a log named Android-dd-MMM-yyyy-HH:mm:ss.txt in the public Downloads directory and
     * writes only the header row; logToFile appends rows later. deleteOldLogs finds these files by
     * their Android prefix.
     */
    private void initLogFile() {

        File exportDir;
        /********* let's log the calls ************/

        exportDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString());
        exportDir.mkdirs();

        /* Check SD Card State */
        String state = Environment.getExternalStorageState();

        // If external storage is not mounted, logFile is left as it was, so logging stays off
        // unless a file was created earlier.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            /* get timestamp from the calendar */
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy-HH:mm:ss");
            String strDate = sdf.format(cal.getTime());

            logFile = new File(exportDir, "Android" + "-" + strDate + ".txt");
            try {
                // Opening without append truncates the file, so it holds only the header, whose
                // four columns match what logToFile writes.
                FileOutputStream logIOS = new FileOutputStream(logFile);
                PrintWriter logWriter = new PrintWriter(logIOS);
                // write headers
                logWriter.println("timestamp,duration,datasize,method");
                logWriter.flush();
                logWriter.close();
                logIOS.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFound exception: " + logFile, e);
                Crashlytics.logException(e);
            } catch (IOException e) {
                Log.e(TAG, "FileIO exception: " + logFile, e);
                Crashlytics.logException(e);
            }

            /* Media Scanner is used to force the list of files to be updated. */
            MediaScannerConnection.scanFile(mApplicationContext, new String[]{
                    logFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ShadyPlain", "Scanned " + path + ":");
                            Log.i("ShadyPlain", "-> uri=" + uri);
                        }
                    });

        }

    }

    /**
     * Evaluates one script string in every registered graph view. evaluateJavascript is posted to
     * the main thread, through the Activity when the view's context is one and through a
     * main-Looper Handler otherwise, so callers on any thread may use this method. The script's
     * result is discarded.
     */
    private void callJSCallback(final String fn) {
        runOnGraphView(new RunOnGraphViewFn() {
            @Override
            public void onGraphView(final GraphView graphView) {
                Context context = graphView.getContext();
                final Runnable evalJsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        graphView.evaluateJavascript(fn, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                    }
                };
                if (context instanceof Activity)
                    ((Activity) context).runOnUiThread(evalJsRunnable);
                else {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(evalJsRunnable);
                }
            }
        });
    }

    /**
     * Null metrics are ignored, here and in setMetricDisabled.
     */
    public void setMetricEnabled(Metric metric) {
        if(metric != null)
            setMetricState(metric, true);
    }

    public void setMetricDisabled(Metric metric) {
        if(metric != null)
            setMetricState(metric, false);
    }

    /**
     * Builds a call of the form graphInstance.setItemVisibility("key",true); with the metric's key
     * in double quotes, then sends it to every graph view.
     */
    void setMetricState(Metric metric, boolean enabled) {
        String metricKey = metric.getMetricKeyForJavascriptCode();
        String fn = "graphInstance.setItemVisibility(" + "\"" + metricKey + "\"" + "," + (enabled ? "true" : "false") + ");";
        callJSCallback(fn);
    }

    /**
     * Parses local time in yyyy-MM-dd HH:mm form and returns null when the text cannot be parsed,
     * which callers treat as invalid input. A new SimpleDateFormat per call keeps the method
     * usable from several threads, because that class is not thread-safe.
     */
    Date parseDateLocal(String encodedDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date parsedDate = null;
        try {
            parsedDate = sdf.parse(encodedDate);
        } catch (ParseException e) {
            // throws exception if string cannot be parsed as a Date
            Log.e(TAG, "date parsing exception encodedDate: " + encodedDate, e);
            Crashlytics.logException(e);
        }

        return parsedDate;
    }

    /**
     * Formats local time followed by its numeric offset, e.g. 14:07-0800 after the date;
     * noReallyTz relies on that five-character suffix.
     */
    String toStringTz(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");
        return sdf.format(date);
    }


    /**
     * Handles a page data request: it picks the data callback, validates and normalizes the date
     * range, writes the callback names and dataset type into the params JSON, and passes
     * everything to listeners. A listener's reply can return through newDataLoaded, which reads
     * the same keys.
     */
    public void nativeGetData(String params, String jsCallback, String dataSetType, String jsErrorCallback) {

        // Compares with the literal "Reduced" case-sensitively, while the useReducedDataSet flag
        // set below ignores case.
        if (mSpinnerHandler != null && dataSetType.equals( "Reduced" ) ) {
          Message message = new Message();
          message.arg1 = 2;
          mSpinnerHandler.dispatchMessage(message);
        }

        String jsDataReceivedCallbackFunctionName = null;
        // The literal text "undefined", or any name that is not a plain dotted identifier, falls
        // back to newDataReceived.
        if (jsCallback != null && !jsCallback.equals("undefined") && isJsFunctionName(jsCallback))
            jsDataReceivedCallbackFunctionName = jsCallback;
        else
            jsDataReceivedCallbackFunctionName = JSMETHOD_NEWDATARECEIVED;

        try {
            JSONObject paramsJSONObj = new JSONObject(params);
            // getString throws JSONException when a key is missing, which lands in the outer
            // catch: the failure is only logged, and the page gets no callback. An empty value
            // takes the error-callback path below instead.
            String startDate = paramsJSONObj.getString(JSPARAM_NAME_STARTDATE);
            String endDate = paramsJSONObj.getString(JSPARAM_NAME_ENDDATE);
            if (startDate.isEmpty() || endDate.isEmpty()) {
                // The error callback is called only when its name passes the identifier check,
                // because the name is concatenated into script.
                if (isJsFunctionName(jsErrorCallback))
                    callJSCallback(jsErrorCallback + "('No startDate or endDate provided')");
                return;
            }

            try {
                // These entries let the reply find its way back: newDataLoaded reads the callback
                // names and dataset type from this same object when it returns as contextData.
                // useReducedDataSet is true for "reduced" in any letter case.
                paramsJSONObj.put(JSPARAM_NAME_NEWDATARECEIVEDMETHOD, jsDataReceivedCallbackFunctionName);
                paramsJSONObj.put(JSPARAM_NAME_ERRORCALLBACKMETHOD, jsErrorCallback);
                paramsJSONObj.put(JSPARAM_NAME_DATASETTYPE, dataSetType);
                paramsJSONObj.put(JSPARAM_NAME_USEREDUCED, dataSetType.equalsIgnoreCase(JSPARAM_VALUE_DATASETTYPE_REDUCEDDATASET));

            } catch (JSONException e) {
                Log.e(TAG, "JSON parsing exception params: " + params, e);
                Crashlytics.logException(e);
            }

            // Both dates are parsed as local yyyy-MM-dd HH:mm; if either fails, the method ends
            // with an error callback.
            Date startDateDate = parseDateLocal(startDate);
            Date endDateDate = parseDateLocal(endDate);
            if (startDateDate == null || endDateDate == null) {
                if (isJsFunctionName(jsErrorCallback))
                    callJSCallback(jsErrorCallback + "('Invalid startDate or endDate')");
                return;
            }

            // Now minus one minute is the latest end time allowed.
            Date nowDate = DateUtil.addMinutes(new Date(), -1);

            //
            //  Handle end date in the future:
            //      if endDate > now then,
            //        period = end - start
            //        end = now
            //        start = now - period
            long dataDurationMillis = endDateDate.getTime() - startDateDate.getTime();
            // Example: start 10:00, end 16:00, now 12:00. nowDate is 11:59, the six-hour span is
            // kept, and the range becomes 05:59 to 11:59. With a zero or negative span, only the
            // end moves.
            if (endDateDate.after(nowDate)) {
                if (dataDurationMillis > 0)
                    startDateDate = new Date(nowDate.getTime() - dataDurationMillis); // Maintain the visible period before "now"
                endDateDate = nowDate;
            }

            //
            //  Handle early start date and/or late end date:
            //      if start > end then,
            //        start = end - period, or end - 6h without a period
            if (startDateDate.after(endDateDate)) {
                // A start later than the end means a negative span. For example, start 13:00 and
                // end 12:00 with now at 14:00 sets the start to 06:00, six hours before the end.
                if (dataDurationMillis > 0) {
                    // See that the data period is the same
                    startDateDate = new Date(endDateDate.getTime() - dataDurationMillis); // maintain the visible period before end date
                } else {
                    // Take a default reasonable period before end date
                    startDateDate = DateUtil.addHours(endDateDate, -6);
                }
            }

            // Listeners receive the normalized millis and the enriched params. If no listener is
            // registered, the request goes nowhere and the page gets no reply.
            announceJsDataLoadRequest(startDateDate.getTime(), endDateDate.getTime(), paramsJSONObj);

        } catch (JSONException e) {
            // Reached for malformed params or a missing startDate or endDate key; the page
            // receives neither callback.
            Log.e(TAG, "JSON parsing exception params: " + params, e);
            Crashlytics.logException(e);
        }
    }



    /**
     * Entry point for a reply whose context arrives as JSON text. Text that does not parse is
     * logged, and nothing is sent to the page.
     */
    public void newDataLoaded( WebChartData chartData, String contextData )
    {
        try {
            newDataLoaded( chartData, new JSONObject( contextData ) );
        } catch ( JSONException e ) {
            Log.e( TAG, "JSON parsing exception contextData: " + contextData, e );
            Crashlytics.logException( e );
        }
    }

    /**
     * Sends loaded samples back to the page, using the callback names, graph id, dataset type and
     * region of interest that nativeGetData stored in contextData. A null context is treated as
     * empty, which leaves no valid callback, so the method ends without calling the page.
     */
    public void newDataLoaded( WebChartData chartData, JSONObject contextData )
    {

        final Date startDate = chartData.starttime;
        final Date endDate = chartData.endtime;

        // prepare calling context variables
        JSONObject data = contextData;
        if (data == null)
            data = new JSONObject();

        boolean isReduced = data.optBoolean( JSPARAM_NAME_USEREDUCED, false );
        // A missing graphId addresses any graph through the "*" value.
        String graphId = data.optString( JSPARAM_NAME_GRAPHID, JSPARAM_VALUE_GRAPHID_ANYGRAPH );
        // optString returns "" for a missing key, and "" fails isJsFunctionName, so an absent
        // error or data callback is simply skipped.
        String jsErrorCallback = data.optString( JSPARAM_NAME_ERRORCALLBACKMETHOD );
        String jsCallback = data.optString( JSPARAM_NAME_NEWDATARECEIVEDMETHOD );
        String dataSetType = data.optString( JSPARAM_NAME_DATASETTYPE, "" );
        String roiStartDateStr = data.optString( JSPARAM_NAME_ROISTARTDATE, null );

        // arg1 1 is dispatched only for a Full dataset, pairing with the arg1 2 that nativeGetData
        // sends for a Reduced request.
        if (mSpinnerHandler != null && dataSetType.equals( "Full" ) ) {
          Message message = new Message();
          message.arg1 = 1;
          mSpinnerHandler.dispatchMessage(message);
        }

        try {
            // Rewrites a local yyyy-MM-dd HH:mm region start into the offset form of toStringTz,
            // e.g. 14:07 becomes 14:07-0800. A missing or unparsable value is left as received,
            // with any exception swallowed; the region end below is handled the same way.
            Date roiDate = parseDateLocal( roiStartDateStr );
            if( roiDate != null ) {
                roiStartDateStr = toStringTz( roiDate );
            }
        }
        catch ( Exception e )
        {
        }

        String roiEndDateStr = data.optString( JSPARAM_NAME_ROIENDDATE, null );

        try {
            Date roiDate = parseDateLocal( roiEndDateStr );
            if( roiDate != null ) {
                roiEndDateStr = toStringTz( roiDate );
            }
        }
        catch ( Exception e )
        {
        }

        boolean doActivityFetch = data.optBoolean( JSPARAM_NAME_DOACTIVITYFETCH, false );

        // sanity checks
        if ( jsCallback == null || !isJsFunctionName( jsCallback ) ) {
            if ( isJsFunctionName( jsErrorCallback ) )
                // give notice of error
                callJSCallback( jsErrorCallback + "('jsCallback parameter did not survive the round-trip through native code!')" );
            // nowhere to send this data
            return;
        }

        // convert it to JSON array
        String jsonStr = convertData( chartData, isReduced );
        // After a sampler failure, convertData returns "[]", which is not empty, so that case
        // sends an empty array rather than calling the error callback.
        if ( jsonStr != null && !jsonStr.isEmpty() ) {
            JSONArray json = null;
            try {
                // Parsing and then re-serializing checks that the sampler's text is a valid array
                // before it is sent.
                json = new JSONArray(jsonStr);

                // Builds jsCallback(graphId, dataJson, dataSetType, start, end, roiStart, roiEnd,
                // doActivityFetch). Every string goes through jsString, so quotes inside the JSON
                // cannot end the literal. The data reaches the page as a JSON string rather than
                // an object, and region values that were absent arrive as null.
                String strToRun = jsCallback + "(" + jsString(graphId) + "," + jsString(json.toString()) + "," + jsString(dataSetType) + "," +
                        jsString(toStringTz(startDate)) + "," + jsString(toStringTz(endDate)) + "," +
                        jsString(roiStartDateStr) + "," +
                        jsString(roiEndDateStr) + "," +
                        (doActivityFetch? "true" : "false") + ")";
                callJSCallback(strToRun);

            } catch (JSONException e) {
                Log.e(TAG, "JSON parsing exception: ", e);
                Crashlytics.logException(e);
            }
        } else {
            // Only a valid error-callback name is called; otherwise an empty result produces no
            // call at all.
            if (isJsFunctionName(jsErrorCallback))
                callJSCallback(jsErrorCallback + "('Failed to find any data in that range')");
        }


    }

    /***
     * Sends the data to the graph, converted to the reduced set if it has more than
     * MAX_NUMBER_OF_POINTS_BEFORE_REDUCTION samples.
     *
     * @param chartData the data of WebChartData type to be converted to JSONArray
     * @param graphID the graph id
     * @param startDate start of the displayed range
     * @param endDate end of the displayed range
     * @param roiStartDate start of the region of interest
     * @param roiEndDate end of the region of interest
     * @param performBounding bound the dates by the time range of chartData
     */
    public void newDataLoaded(WebChartData chartData, String graphID, Date startDate, Date endDate, Date roiStartDate, Date roiEndDate, boolean performBounding) {

        // Clamps the displayed range to the data's own range and pulls in the region of interest
        // only on a side that was clamped. Example: startDate 08:00, data from 09:00 and
        // roiStartDate 08:30 give start 09:00 and region start 09:00. roiStartDate and roiEndDate
        // must be non-null when bounding.
        if( performBounding ) {
            // Bound both startDate and endDate by oldest and newest items respectively
            if (startDate.before(chartData.starttime)) {
                startDate = chartData.starttime;
                if (roiStartDate.before(startDate))
                    roiStartDate = startDate;
            }
            if (endDate.after(chartData.endtime)) {
                endDate = chartData.endtime;
                if (roiEndDate.after(endDate))
                    roiEndDate = endDate;
            }
        }

        // A null graph id addresses any graph.
        if(graphID == null)
            graphID = JSPARAM_VALUE_GRAPHID_ANYGRAPH;

        // convert it from a WebChartData object to JSONArray
        String jsonStr = "";
        if ( chartData.greatestNumberOfSamples() > MAX_NUMBER_OF_POINTS_BEFORE_REDUCTION )
            jsonStr = convertData(chartData, true); // convert the data reduced
        else
            jsonStr = convertData(chartData, false);

        if (jsonStr != null && !jsonStr.isEmpty()) {
            JSONArray json = null;
            try {
                json = new JSONArray(jsonStr);
                // Always calls newDataReceived with the fixed Reduced label and doActivityFetch
                // false. The dates go inside single quotes without escaping, which works because
                // toStringTz output contains no quotes.
                String jsFuncStr = JSMETHOD_NEWDATARECEIVED + "(" + jsString(graphID) + "," + jsString(json.toString()) + "," + "'" +  JSPARAM_VALUE_DATASETTYPE_REDUCEDDATASET + "'," +
                        "'" + toStringTz(startDate) + "'," + "'" + toStringTz(endDate) + "'," +
                        "'" + toStringTz(roiStartDate) + "'," +
                        "'" + toStringTz(roiEndDate) + "'," +
                        "false" + ")";
                callJSCallback(jsFuncStr);

            } catch (JSONException e) {
                Log.e(TAG, "JSON parsing exception: ", e);
                Crashlytics.logException(e);
            }
        } else {
            // This path reports through the page's errorCB function rather than a callback the
            // page supplied.
            callJSCallback(JSMETHOD_GENERALERROR + "('Failed to find any data in that range')");
        }

    }

    /**
     * Returns the sampler's JSON array text. Any exception from the sampler is logged and replaced
     * by "[]", so callers see an empty array rather than an error.
     */
    public String convertData(WebChartData chartData, boolean convertToReduced) {

        String jsonStr;
        try {
            jsonStr = mChartDataSampler.sampleToJson(chartData, convertToReduced);

        } catch (Exception e) {
            jsonStr = "[]";
            Log.e(TAG, "provider exception: " + chartData.toString(), e);
            Crashlytics.logException(e);
        }

        return jsonStr;
    }

    /**
     * Answers a page request for activities in a date range. It picks the callback, checks the
     * dates, and calls back with graphId and the activities as a JSON string, or '[]' when there
     * are none.
     */
    public void nativeGetActivityData(final String params, String jsActivityDataReceivedCallback, String jsActivityErrorCallback) {
        String jsActivityDataReceivedCallbackFunctionName;
        if (jsActivityDataReceivedCallback != null && !jsActivityDataReceivedCallback.equals("undefined")
                && isJsFunctionName(jsActivityDataReceivedCallback))
            jsActivityDataReceivedCallbackFunctionName = jsActivityDataReceivedCallback;
        else
            jsActivityDataReceivedCallbackFunctionName = JSMETHOD_NEWACTIVITYDATARECEIVED;

        try {
            JSONObject paramsJSONObj = new JSONObject(params);
            String graphId = paramsJSONObj.optString(JSPARAM_NAME_GRAPHID, JSPARAM_VALUE_GRAPHID_ANYGRAPH);
            String startDate = paramsJSONObj.getString(JSPARAM_NAME_STARTDATE);
            String endDate = paramsJSONObj.getString(JSPARAM_NAME_ENDDATE);
            if (startDate.isEmpty() || endDate.isEmpty()) {
                if (isJsFunctionName(jsActivityErrorCallback))
                    callJSCallback(jsActivityErrorCallback + "('No startDate or endDate provided')");
                return;
            }

            // getActivityData parses the same params again and returns "[]" on its own failures,
            // so those reach the page as an empty result rather than an error. It also blocks
            // while the service fetch completes.
            String activityData = getActivityData(params);

            if (activityData != null && !activityData.isEmpty()) {
                JSONArray json = new JSONArray(activityData);
                // The array is re-serialized and passed to the page as a quoted string.
                callJSCallback(jsActivityDataReceivedCallbackFunctionName + "(" + jsString(graphId) + "," + jsString(json.toString()) + ")");
            } else {
                callJSCallback(jsActivityDataReceivedCallbackFunctionName + "(" + jsString(graphId) + ",'[]')");
            }

        } catch (JSONException e) {
            // Malformed params or a missing date key are only logged, and the page gets no
            // callback.
            Log.e(TAG, "Exception parsing params: " + params, e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Replacing the days clears the cached union, so lastActivityFeedResultsAll rebuilds it from
     * the new days on its next call.
     */
    public void setLastActivityFeedResult(ActivityFeedDay[] activityDays) {
        lastActivityFeedResult = activityDays;
        lastActivityFeedResultsUnion.clear();
    }

    public ActivityFeedDay[] getLastActivityFeedDayResult() {
        return lastActivityFeedResult;
    }

    /**
     * Builds the union of all items of the last feed days on the first call and returns the same
     * list afterwards, skipping null days and null item lists. The returned list is the live
     * cache, so a caller that removes items changes what later calls see. An empty union is
     * rebuilt on every call, so removing every item brings them all back next time.
     */
    public List<ChartableActivityFeedItem> lastActivityFeedResultsAll() {
        if(!lastActivityFeedResultsUnion.isEmpty())
            return lastActivityFeedResultsUnion;

        if(lastActivityFeedResult == null)
            return lastActivityFeedResultsUnion;

        for(ActivityFeedDay feedDay : lastActivityFeedResult) {
            if(feedDay == null)
                continue;
            List<ChartableActivityFeedItem> feedItems = feedDay.getItems();
            if(feedItems == null)
                continue;
            lastActivityFeedResultsUnion.addAll(feedItems);
        }
        return lastActivityFeedResultsUnion;
    }

    /**
     * Fetches the feed day for the start date, and also for the end date when it falls on another
     * day, and stores them as the last result. It then drops items whose API name is "sleep" and
     * returns the rest as JSON array text. Every failure path returns "[]".
     */
    public String getActivityData(String params) {

        try {
            JSONObject paramsJSONObj = new JSONObject(params);
            String startDateStr = paramsJSONObj.getString(JSPARAM_NAME_STARTDATE);
            String endDateStr = paramsJSONObj.getString(JSPARAM_NAME_ENDDATE);


            // A trailing Z is swapped for an offset, so text ending in 14:07Z becomes text ending
            // in 14:07-0000.
            if (startDateStr.endsWith("Z")) {
                startDateStr = startDateStr.substring(0, startDateStr.length() - 1) + "-0000";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date startDate = null;
            try {
                startDate = sdf.parse(startDateStr);
            } catch (ParseException e) {
                Log.e(TAG, "start date parse exception: " + startDateStr, e);
                Crashlytics.logException(e);
                return "[]"; // early exit
            }

            if (endDateStr.endsWith("Z")) {
                endDateStr = endDateStr.substring(0, endDateStr.length() - 1) + "-0000";
            }
            Date endDate = null;
            try {
                endDate = sdf.parse(endDateStr);
            } catch (ParseException e) {
                Log.e(TAG, "end date parse exception: " + endDateStr, e);
                Crashlytics.logException(e);
                return "[]"; // early exit
            }

            // Get the activities of the day, which may be sleep activities or exercise activities
            ActivityFeedDay dayResult = activityService.getFeedDay(startDate).get();

            // if the endDate is on another day, fetch that day as well
            if(!DateUtil.isSameDay(startDate, endDate)){
                // Waits for the second day's result; a null result leaves only the start day in
                // the stored array.
                ActivityFeedDay endDayResult = activityService.getFeedDay( endDate ).get( );
                if(endDayResult != null)
                    setLastActivityFeedResult(new ActivityFeedDay[]{dayResult, endDayResult});
                else
                    setLastActivityFeedResult(new ActivityFeedDay[]{dayResult});
            } else
                setLastActivityFeedResult(new ActivityFeedDay[]{dayResult});

            if (getLastActivityFeedDayResult() == null)
                return "[]";

            // Removes items from the live cached union, so later lastActivityFeedResultsAll calls,
            // such as the one made on activity selection, see the list without sleep items until
            // it is emptied or replaced.
            List<ChartableActivityFeedItem> activities = lastActivityFeedResultsAll();
            Iterator<ChartableActivityFeedItem> activityItr = activities.iterator();
            while(activityItr.hasNext())
                if(activityItr.next().getApiName().equals("sleep"))
                    activityItr.remove();

            if (! activities.isEmpty() )
                return chartableActivityListToJson(activities).toString();
            else
                return "[]";

        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing exception: " + params, e);
            Crashlytics.logException(e);
        } catch (InterruptedException e) {
            // Interrupted or failed service fetches fall through to the "[]" return below.
            Log.e(TAG, "fetch Interrupted exception: " + params, e);
            Crashlytics.logException(e);
        } catch (ExecutionException e) {
            Log.e(TAG, "fetch Execution exception: " + params, e);
            Crashlytics.logException(e);
        }

        return "[]";
    }

    /**
     * Replaces the offset with "Z" without converting the time, e.g. "2016-03-05 14:07-0800"
     * becomes "2016-03-05 14:07Z" (the offset is the last five characters, "-0800" or "+0100").
     */
    private String noReallyTz(Date date) {
        final String datePlusOffset = toStringTz(date);
        // Cuts off the five-character offset that toStringTz always appends.
        final String withoutOffset = datePlusOffset.substring(0, datePlusOffset.length() - 5);
        final String utc = withoutOffset + "Z";
        return utc;
    }

    public void zoomTo(Date fromDate, Date toDate) {
        // The times keep their local wall-clock values, and they go inside double quotes without
        // escaping, which the fixed format allows. zoomToActivity below builds its call the same
        // way.
        final String call = "zoomTo(\"" + noReallyTz(fromDate) + "\",\"" + noReallyTz(toDate) + "\")";

        Log.i(TAG, call);

        callJSCallback(call);
    }

    public void zoomToActivity(Date startDate, Date endDate) {
        final String call = "zoomToActivity(\"" + noReallyTz(startDate) + "\",\"" + noReallyTz(endDate) + "\")";

        Log.i(TAG, call);

        callJSCallback(call);
    }

    /**
     * Entries that cannot be converted, null ones included, are left out, so the array can be
     * shorter than the list.
     */
    JSONArray chartableActivityListToJson(List<ChartableActivityFeedItem> activities) {
        JSONArray retval = new JSONArray();

        for (ChartableActivityFeedItem activityFeedItem : activities) {
            JSONObject activity = chartableActivityToJson(activityFeedItem);
            if (activity != null) {
                retval.put(activity);
            }
        }

        return retval;
    }

    /**
     * An item counts as an exercise when applyExercise(null) returns non-null, and as sleep when
     * applySleep(null) does; the exercise check comes first.
     */
    JSONObject chartableActivityToJson(ChartableActivityFeedItem activityFeedItem) {
        if (activityFeedItem != null && activityFeedItem.applyExercise(null) != null) {
            return chartableExerciseActivityToJson(new JSONObject(), activityFeedItem.applyExercise(null));
        } else if (activityFeedItem != null && activityFeedItem.applySleep(null) != null) {
            return chartableSleepActivityToJson(new JSONObject(), activityFeedItem.applySleep(null));
        }
        return null; // for unmatched or null sub-class/interface, return null
    }
    /**
     * Formats with seconds and a numeric offset, e.g. 14:07:00-0800 after the date; this is the
     * start and end format sent to the page.
     */
    private String formatDateTime(Date date){
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        return format.format(date);
    }

    /**
     * Fills activityJson with start, end, an optional workoutType and type. It returns null for a
     * null exercise, or when a JSON error or a NullPointerException from a missing field occurs,
     * after recording the item's describe() text with Crashlytics.
     */
    JSONObject chartableExerciseActivityToJson(JSONObject activityJson, ActivityFeedExercise activityFeedExercise) {
        try {
            if(activityFeedExercise == null){
                return null;
            }
            activityJson.put("start", formatDateTime(activityFeedExercise.getStartTime()));
            Log.d(TAG,
                    "start time = "+
                    activityFeedExercise.getStartTime() + "(formatted as: " +activityJson.getString("start")+")");
            activityJson.put("end", formatDateTime(activityFeedExercise.getEndTime()));
            Log.d(TAG,
                    "end time = "+
                    activityFeedExercise.getEndTime() + "(formatted as: " + activityJson.getString("end")+")");

            if(activityFeedExercise.getWorkoutType() != null) {
                activityJson.put("workoutType", activityFeedExercise.getWorkoutType().name() == null ? "" :
                        activityFeedExercise.getWorkoutType().name());
            }

            // A null apiName becomes "", but a null type throws and is caught below.
            activityJson.put("type", activityFeedExercise.getType().apiName == null ? "" : activityFeedExercise.getType().apiName);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, TAG, "activityFeedItem json object could not be formed; toString dump: " + activityFeedExercise.describe());
            Crashlytics.logException(e);
            activityJson = null;

        } catch (NullPointerException enpe) {
            Crashlytics.log(Log.ERROR, TAG, "activityFeedItem has an invalid field; toString dump: " + activityFeedExercise.describe());
            Crashlytics.logException(enpe);
            activityJson = null;

        }
        return activityJson;
    }

    /**
     * Sleep items carry only start, end and the fixed type SLEEP; a JSON error yields null.
     */
    JSONObject chartableSleepActivityToJson(JSONObject activityJson, ActivityFeedSleep activityFeedSleep) {
        try {
            if(activityFeedSleep == null){
                return null;
            }
            activityJson.put("start", formatDateTime(activityFeedSleep.getStartTime()));
            activityJson.put("end", formatDateTime(activityFeedSleep.getEndTime()));
            activityJson.put("type", "SLEEP");
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, TAG, "activityFeedItem json object could not be formed; toString dump: " + activityFeedSleep.describe());
            Crashlytics.logException(e);
            activityJson = null;
        }
        return activityJson;
    }

    public String syncGetData(JSONObject params) {
        return "[]"; // empty JSONArray
    }

    /* toast*/
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mApplicationContext, toast, Toast.LENGTH_SHORT).show();
    }


    /**
     * Called from page script. It posts nativeGetData through a Handler bound to the calling
     * thread's Looper, so this call returns before the request is processed, and the date handling
     * and listener calls run afterwards on that thread.
     */
    @JavascriptInterface
    public void loadData(final String params, final String jsCallback, final String dataSetType, final String jsErrorCallback) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                nativeGetData(params, jsCallback, dataSetType, jsErrorCallback);
            }
        });
    }


    /**
     * Defers the work in the same way as loadData, for activity requests.
     */
    @JavascriptInterface
    public void loadActivityData(final String params, final String jsActivityDataReceivedCallback, final String jsActivityErrorCallback) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                nativeGetActivityData(params, jsActivityDataReceivedCallback, jsActivityErrorCallback);
            }
        });
    }

    /* logging */

    @JavascriptInterface public boolean loggingOptionEnabled(String loggingOptionName) {
        // An option that was never set reads as false.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        return sharedPref.getBoolean(loggingOptionName, false);
    }

    /**
     * Creates the log file only when LOGGING_ENABLED is being switched on and no file exists yet,
     * then stores the flag. commit writes synchronously, so a bridge constructed later sees the
     * new value.
     */
    @JavascriptInterface
    public void setLoggingOption(String loggingOptionName, boolean value) {

        // create log file if needed
        if (value && logFile == null && loggingOptionName.matches("LOGGING_ENABLED")) {
            initLogFile();
        }

        // store option
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(loggingOptionName, value);
        editor.commit();
    }

    /* deleteOldLogs */

    @JavascriptInterface
    public void deleteOldLogs() {

        // get directory
        File logDir;
        // The same Downloads directory that initLogFile writes to.
        logDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());

        // delete existing logs
        if (logDir.exists() && logDir.isDirectory()) {
            final Pattern pattern = Pattern.compile("Android.*");

            // The filter deletes as it tests and accepts only files it actually removed, so files
            // lists exactly the deleted logs, which are then rescanned to drop them from the media
            // index. Names starting with Android are removed, except the current logFile.
            File[] files = logDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    Boolean deleted = false;

                    boolean isHTMLlog = pattern.matcher(file.getName()).matches();
                    if (isHTMLlog && (logFile == null || !file.getName().matches(logFile.getName()))) {
                        // delete it
                        try {
                            deleted = file.delete();
                            Log.i("Shady Plain", "removing log file - " + file.getName() + " : " + deleted);

                        } catch (Exception e) {
                            Log.e(TAG, "File handling exception: " + file.toString(), e);
                            Crashlytics.logException(e);
                        }
                    }
                    return deleted;
                }
            });

            /* Media Scanner is used to force the list of files to be updated. */
            if (files != null)
            for (File file : files) {
                MediaScannerConnection.scanFile(mApplicationContext, new String[]{
                                file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("Shady Plain", "Re-scan " + path + ":");
                            }
                        });
            }
        }
    }

    /**
     * Appends one CSV row of timestamp, duration, datasize and method, matching the header that
     * initLogFile wrote; it does nothing while logFile is null. The file is opened and closed on
     * every call.
     */
    @JavascriptInterface
    public void logToFile(String timestamp, int duration, int dataSize, String method) {

        // format data
        String str = timestamp + "," + duration + "," + dataSize + "," + method;

        // write data
        if (str != null && logFile != null) {
            // dump it to file
            try {
                // append to the existing log
                FileOutputStream logIOS = new FileOutputStream(logFile, true);
                PrintWriter logWriter = new PrintWriter(logIOS);
                logWriter.println(str);
                logWriter.flush();
                logWriter.close();
                logIOS.close();
                Log.i("ShadyPlain", "Logged " + str);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFound exception: " + logFile.toString(), e);
                Crashlytics.logException(e);
            } catch (IOException e) {
                Log.e(TAG, "FileIO exception: " + logFile.toString(), e);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Posts the page-complete announcement so that listeners run after this call returns, on the
     * calling thread's Looper; the other announcing entry points below defer the same way.
     */
    @JavascriptInterface
    public void pageComplete(final String pageName) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                announceJsPageComplete(pageName);
            }
        });
    }

    @JavascriptInterface
    public void timeRangeChange(final long startMillis, final long endMillis) {
        // Only ranges whose start exceeds the fixed threshold and whose end is not before the
        // start are announced; any other range is dropped without notice.
        if(startMillis > 1293840001L && endMillis >= startMillis) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    announceJsTimeRangeChange(startMillis, endMillis);
                }
            });
        }
    }

    @JavascriptInterface
    public void activitySelected(final long timeInMs) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                announceActivitySelected(timeInMs);
            }
        });
    }

    /**
     * Looks through the cached activities for an exercise whose span, both ends included, contains
     * timeInMs, and stops at the first match; items that are not exercises are skipped. After the
     * loop, firstActivity is announced to all live listeners if it is non-null.
     */
    private void announceActivitySelected( long timeInMs ) {
        ActivityFeedExercise firstActivity = null;

        List<ChartableActivityFeedItem> activities = lastActivityFeedResultsAll();

        // The cache is filled by getActivityData, so a selection made before any activity fetch
        // announces nothing.
        if(activities.isEmpty())
            return;

        for ( ChartableActivityFeedItem item : activities ) {
            firstActivity = item.applyExercise(null);
            if(firstActivity == null)
                continue;
            long activityStartTime = firstActivity.getStartTime().getTime();
            long activityEndTime = firstActivity.getEndTime().getTime();
            if (timeInMs >= activityStartTime && timeInMs <= activityEndTime)
                break;
        }

        if(firstActivity != null) {
            final  ActivityFeedExercise selected = firstActivity;
            AnnounceFn activityNotify = new AnnounceFn() {
                @Override
                public final void notifyListener(JavascriptListener listener) {
                    listener.onActivitySelected(selected);
                }
            };
            announceJs(activityNotify);
        }
    }

    private ArrayList<ActivityFeedExercise> getActivityList( final Date startDate, final Date endDate, List<ActivityFeedDay> activityDays ) {
        ArrayList<ActivityFeedExercise> aList = Lists.reduceChecked(
                new CheckedReducer<ActivityFeedDay, ArrayList<ActivityFeedExercise>, RuntimeException>() {
            @Override
            public ArrayList<ActivityFeedExercise> reduce( final ArrayList<ActivityFeedExercise> results, ActivityFeedDay day ) {
              for ( ChartableActivityFeedItem item : day.getItems() ) {
                item.applyExercise(new Action<ActivityFeedExercise>() {
                  @Override
                  public void perform( ActivityFeedExercise exercise ) {
                    Date exerciseStartTime = exercise.getStartTime();
                    boolean withinRange = exerciseStartTime.after(exerciseStartTime) && exerciseStartTime.before(endDate);
                    Date exerciseEndTime = exercise.getEndTime();
                    boolean endInRange = exerciseEndTime.after(exerciseStartTime) && exerciseEndTime.before(exerciseEndTime);
                    if(withinRange || endInRange)
                      results.add( exercise );
                  }
                });
              }
              return results;
            }
              }, new ArrayList<ActivityFeedExercise>(), activityDays );
        return aList;

    }

    @JavascriptInterface
    public void activityDeselected( ) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                announceActivityDeselected();
            }
        });
    }

    /**
     * Tells every live listener that the page cleared its selection.
     */
    private void announceActivityDeselected() {
        announceJs(new AnnounceFn() {
            @Override
            public final void notifyListener(JavascriptListener listener) {
                listener.onActivityDeselected();
            }
        });
    }


}
