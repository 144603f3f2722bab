/*
 * Runs one sync of recorded data from the watch to the web service, and reports start, progress
 * and result to registered listeners. run() holds a partial wake lock around syncData().
 * syncData() either re-uploads a gzip data file left by an earlier run or pulls new watch data
 * into that file, then sends it through upload(). The watch ranges covered by the file are saved
 * as a comma-separated string in persistent settings before the upload and cleared after it, so a
 * failed run leaves both the file and the ranges for the next run. After a successful upload the
 * file is deleted or kept as a copy, and eraseRanges() may erase the ranges on the watch.
 */
package com.torbetec.android.basis.peak;

import android.os.PowerManager;
import android.util.Pair;

import com.torbetec.android.basis.peak.manager.UserManager;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.WebExceptions;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.core.Log;
import com.torbetec.android.core.util.MD5Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.HttpResponseException;

public class RecordedDataUploadTask implements Runnable {
    
    /**
     * Callback base class with empty bodies, so a listener overrides only the events it needs;
     * during the pull, onProgress receives the read fraction with step 3.
     */
    public static class Listener {
        public void onStart() { }
        public void onProgress(float progress, int step) { }
        public void onResult(SyncResult result) { }
    }
    
    private PowerManager powerManager;
    /**
     * A HashSet, so adding the same listener twice registers it once; the set is only read or
     * changed under the task's monitor.
     */
    private Set<Listener> listeners = new HashSet<Listener>();
    
    public final synchronized void addListener(Listener l) {
        listeners.add(l);
    }
    
    /**
     * Each notify method is synchronized on the task, as addListener is, so the set cannot change
     * mid-iteration; callbacks run on the calling thread while that monitor is held.
     */
    private synchronized void notifyStart() {
        for (Listener l : listeners) {
            l.onStart();
        }
    }
    
    private synchronized void notifyProgress(float progress, int step) {
        for (Listener l : listeners) {
            l.onProgress(progress, step);
        }
    }
    
    private synchronized void notifyResult(SyncResult result) {
        for (Listener l : listeners) {
            l.onResult(result);
        }
    }
    
    /**
     * A null PowerManager is accepted, and run() then works without a wake lock.
     */
    RecordedDataUploadTask(PowerManager powerManager) {
        this.powerManager = powerManager;
    }
    
    /**
     * Leaves powerManager null, so run() takes no wake lock.
     */
    private RecordedDataUploadTask() {
    }
    
    @Override
    public void run() {
        notifyStart();
        PowerManager.WakeLock wakeLock = null;
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running while the screen may be off, so a long
            // pull or upload is not suspended midway.
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "RecordedDataUploadTask");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
        // syncData reports failures through the result rather than throwing; the release below
        // runs even if an unchecked exception escapes, so the wake lock is not left held.
        try {
            SyncResult result = syncData();
            notifyResult(result);
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    private SyncResult syncData() {
        // Create a result object for tracking the results of the sync
        //
        SyncResult result = new SyncResult(SyncResult.SUCCESS);

        // Determine if we should fetch data from the band
        //
        File dataDir = Global.INSTANCE.appContext().getFilesDir();
        File dataFile = new File(dataDir,
                "pulsedata.dat");

        // Ranges saved by a previous run; empty when that run finished cleanly, when nothing was
        // stored, or when the stored string could not be parsed.
        ArrayList<Pair<Short, Short>> ranges =
                parseRanges(Global.INSTANCE.persistent.getWatchRangesRead());

        Log.info("RecordedDataUploadTask",
                String.format("Starting data upload datafile exists: '%s' persisted range count: '%d'",
                        String.valueOf(dataFile.exists()),
                        ranges.size()));


        // A file together with saved ranges occurs when the ranges were persisted before an upload
        // that did not complete, so the same file is sent again without touching the watch; on
        // failure both stay for the next run.
        if (dataFile.exists() && (!ranges.isEmpty())) {

            Log.info("RecordedDataUploadTask", "Data file exists, skipping pull and uploading it");

            traceRanges(ranges);

            upload(dataFile, result);

            if (result.resultCode != SyncResult.SUCCESS) {
                return result;
            }

        } else if (ranges.isEmpty()) {

            // Reached only with no saved ranges. When ranges are saved but the file is gone, as
            // after a failed erase below, neither branch runs and control goes straight to the
            // cleanup that retries the erase.
            Log.info("RecordedDataUploadTask", "Data file does not exist, pulling ranges");

            // A file with no saved ranges cannot be tied to data on the watch, so it is discarded
            // before the new pull.
            if (dataFile.exists()) {
                Log.error("RecordedDataUploadTask", "Starting data upload pull ranges are empty data file existed?");
                dataFile.delete();
            }

            // Step 3 is the pull; the progress listener reports the same step number.
            result.step = 3;
            result.resultCode = SyncResult.SUCCESS;

            // Every break out of this labeled block deletes the data file first, so the check
            // after the block sees length 0 and returns the failure already set on the result.
            pull: {
                GZIPOutputStream outputStream;
                try {
                    // FileOutputStream truncates any existing file, and the GZIP wrapper writes
                    // its header on construction, which is why IOException is caught as well as
                    // FileNotFoundException.
                    outputStream = new GZIPOutputStream(
                            new BufferedOutputStream(new FileOutputStream(dataFile)));
                } catch (FileNotFoundException e) {
                    result.setResult(SyncResult.FAILED,
                            "Failure creating file stream", "app", "file");
                    result.logException(e);
                    dataFile.delete();
                    break pull;
                } catch (IOException e) {
                    result.setResult(SyncResult.FAILED,
                            "Failure creating file stream", "app", "file");
                    result.logException(e);
                    dataFile.delete();
                    break pull;
                }

                BGResult response;

                // Now do the data pulling
                //
                BGRequestManager brm = new BGRequestManager();

                // Stays 1 unless dataFlagMask lies strictly between 0 and 524288; otherwise it is
                // 524288 / mask + 1 with integer division, e.g. a mask of 4096 gives 128 + 1 = 129
                // and a mask of 300000 gives 1 + 1 = 2.
                int packetsPerLargePacket = 1;
                if (BGRequestManager.dataFlagMask > 0 &&
                        BGRequestManager.dataFlagMask < 524288)
                {
                    packetsPerLargePacket =
                            (524288/BGRequestManager.dataFlagMask) + 1;
                }

                RecordedDataProgressListener progressListener;
                // Streams the watch's recorded data into the gzip stream and reports progress
                // through the listener, which forwards it to the task's listeners.
                response = brm.readRecordedData(outputStream, packetsPerLargePacket,
                        progressListener = new RecordedDataProgressListener());
                // A null response leaves syncCount and fromValue unset; fromValue is the pull
                // duration in seconds, e.g. 4500 ms gives 4.5.
                if (response != null) {
                    result.syncCount = response.largeDataAmount;
                    result.fromValue = (float)response.largeDataDurationMs / 1000;
                }

                BGDeviceManager deviceManager = new BGDeviceManager();
                // If the device manager reports that it is still connecting, a scan for the paired
                // device address is started.
                if (BGDeviceManager.isConnecting()) {
                    deviceManager.scanForDevice(true, 5000, Global.INSTANCE.persistent.getPairedDeviceAddress());
                }

                // Closing writes the buffered, compressed bytes and the gzip trailer to disk, so
                // dataFile.length() below reflects the pull only after this call.
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    result.setResult(SyncResult.SYNC_DATA_FILE_ERROR, "Failure closing file stream", "app", "file");
                    result.logException(e);
                    dataFile.delete();
                    break pull;
                }

                Log.info("RecordedDataUploadTask", "Temp data file for uploading zipped data file size is: " + dataFile.length());
                // An empty file counts as a file error when the watch reported data and as a watch
                // timeout otherwise; in both cases the file is removed.
                if (dataFile.length() == 0) {
                    if (response != null && response.largeDataAmount > 0) {
                        result.setResult(SyncResult.SYNC_DATA_FILE_ERROR, "Data file is empty", "app", "file");
                    }

                    else {
                        Log.error("RecordedDataUploadTask", "pulled no data");
                        result.setResult(SyncResult.FAILED, "Data file is empty", "watch", "watchTimeout");
                    }

                    dataFile.delete();
                }
                else if (response == null || response.pulledRanges == null) {
                    Log.error("RecordedDataUploadTask", "Read watch data response is null");
                    result.setResult(SyncResult.FAILED, "Timeout on response from watch: read watch data response is null", "watch", "watchTimeout");
                    dataFile.delete();
                }
                else if (response.pulledRanges.isEmpty()) {
                    Log.error("RecordedDataUploadTask", "Read watch data response is empty");
                    result.setResult(SyncResult.FAILED, "Timeout on response from watch: Read watch data response is empty", "watch", "watchTimeout");
                    dataFile.delete();
                }
                else {
                    // ranges is empty at this point, so afterwards it holds exactly the pulled
                    // ranges.
                    ranges.addAll(response.pulledRanges);
                }
            }

            // Only if not empty
            if ((!ranges.isEmpty()) && (dataFile.length() != 0)) {
                Tracking.trackEvent("SynFetchSuccess");
                final String rangeString = rangesToString(ranges);
                Log.info("RecordedDataUploadTask", "persisting ranges: " + rangeString);
                Global.INSTANCE.persistent.setWatchRangesRead(rangeString);

                upload(dataFile, result);

                if (result.resultCode != SyncResult.SUCCESS) {
                    if (result.subCategory == "networkTimeout") {
                        Tracking.trackEvent("SynTimeoutUpload");
                    }
                    return result;
                }
            }
            else {
                // Failure path: the result already carries the code and subcategory set inside the
                // pull block.
                Tracking.trackEventProperty("SynFetchFailed", "result", String.valueOf(result.resultCode));
                if (result.subCategory == "watchTimeout") {
                    Tracking.trackEvent("SynTimeoutFetch");
                }
                return result;
            }

        }

        // Check if we should keep the data file and then move it to a different name

        if (!Global.INSTANCE.persistent.isSyncDeleteDataFile()){
            // When the file is to be kept, any older copy is removed so the rename has a free
            // target; after a successful rename, the delete below finds nothing.
            File dataFileCopy = new File(dataDir, "pulsedata-copy.dat");
            if (dataFileCopy.exists()) {
                dataFileCopy.delete();
            }

            dataFile.renameTo(dataFileCopy);
        }

        // At this point we have uploaded successfully, clear the data
        // file.
        //
        Log.info("RecordedDataUploadTask", "Deleting data file");
        dataFile.delete();

        // The range string is built before the persisted value is cleared, so it can be logged and
        // written back if the erase fails.
        final String rangeString = rangesToString(ranges);
        Log.info("RecordedDataUploadTask", "data file deleted, removing persisted ranges: " + rangeString);
        Global.INSTANCE.persistent.setWatchRangesRead("");

        if(Global.INSTANCE.persistent.isSyncDeleteData()) {
            Log.info("RecordedDataUploadTask", "attempting to delete ranges on the watch: " + rangeString);
            // eraseRanges overwrites step and resultCode, so from here on the returned result
            // reflects the erase, not the upload.
            eraseRanges(ranges, result);

            if (result.resultCode == SyncResult.SUCCESS){
                Tracking.trackEvent("SynDeleteSuccess");
                traceRangesWithFlag(ranges, 0);
                Log.info("RecordedDataUploadTask", "delete ranges on the watch succeeded: " + rangeString);
            }
            else {
                Tracking.trackEvent("SynDeleteFailed");
                traceRangesWithFlag(ranges, 1);
                if (result.subCategory == "watchTimeout") {
                    Tracking.trackEvent("SynTimeoutDelete");
                }
                Log.info("RecordedDataUploadTask", "delete ranges on the watch failed, persisting ranges: " + rangeString);
                // Re-persisting the ranges while the file is gone sends the next run past both
                // pull branches and straight back to this erase.
                Global.INSTANCE.persistent.setWatchRangesRead(rangeString);
            }
        } else {
            Log.info("RecordedDataUploadTask", "Not erasing ranges on the watch, the next pull will get the same data");
        }
        return result;
    }

    /**
     * Sets step 4 and recordCount to the file size and resets resultCode to SUCCESS, then maps any
     * exception from the web calls to a result code, category and subcategory; callers check
     * resultCode and never catch anything from this method.
     */
    private void upload(File dataFile, SyncResult result) {

        WebController.Caller caller = Global.INSTANCE.web.newCaller();

        result.step = 4;
        result.recordCount = (int)dataFile.length();

        // Upload the file
        //
        Log.info("RecordedDataUploadTask", "Uploading data file");

        result.resultCode = SyncResult.SUCCESS;
        try {
            String fileName = WatchManager.getDeviceId();

            String companyId = WatchManager.getDeviceId();
            String firmwareVersion = WatchManager.getFirmwareVersionString();
            String serialNumber = Global.INSTANCE.persistent.getSerialNumber();
            String modelNumber = WatchManager.getWatchModel();
            String userName = UserManager.getUserName();

            // Device registration runs only when all five identifying strings are non-null and
            // non-empty; otherwise it is logged and skipped, and the update check and upload still
            // go ahead.
            if((companyId != null) && !companyId.isEmpty()   &&
                    (firmwareVersion != null) && !firmwareVersion.isEmpty() &&
                    (serialNumber != null) && !serialNumber.isEmpty()&&
                    (modelNumber != null) && !modelNumber.isEmpty() &&
                    (userName !=null) && !userName.isEmpty()) {
                caller.registerDevice(companyId, userName, modelNumber,
                        firmwareVersion, serialNumber, "2");
            }
            else {
                Log.error("RecordedDataUploadTask",
                        "register device error - the watch data is null or empty!");
            }

            caller.checkSoftwareUpdate();

            // The file is uploaded under the device id as its name.
            caller.uploadFile(fileName, dataFile, null);

            if (Global.INSTANCE.persistent.isDebugMode()){
                String MD5String = MD5Util.computeMd5(dataFile);
                new StringBuilder("Upload file MD5 sum: ").append(MD5String);
            }

        }
        catch (WebExceptions.UploadLimitException exception) {
            // Upload-limit and server-unavailable errors record the HTTP status code as
            // subCategory, and the request URL and method as note and tag.
            Log.error("RecordedDataUploadTask", "Sync blocked because upload limit exceeded " + exception.toString());
            result.resultCode = SyncResult.UPLOAD_LIMIT_EXCEEDED;
            result.message = "Sync blocked because upload limit exceeded";
            result.logException(exception);
            result.category = "network";
            result.subCategory = String.valueOf(exception.getStatusCode());
            result.note = exception.requestURL;
            result.tag = exception.method;
        }
        catch (WebExceptions.ServiceUnavailableException exception) {
            Log.error("RecordedDataUploadTask", "Sync blocked because Vantor server is unavailable " + exception.toString());
            result.resultCode = SyncResult.SERVER_ERROR_RESPONSE;
            result.message = "Sync blocked because Vantor server is unavailable";
            result.logException(exception);
            result.category = "network";
            result.subCategory = String.valueOf(exception.getStatusCode());
            result.note = exception.requestURL;
            result.tag = exception.method;
        }
        catch (HttpResponseException exception){
            // Catch clauses run from specific to general: Apache's HttpResponseException is an
            // IOException, so it has to be caught before the IOException clause or HTTP refusals
            // would be reported as connection failures.
            Log.error("RecordedDataUploadTask", "Sync blocked because Vantor server refused request " + exception.toString());
            result.resultCode = SyncResult.SERVER_ERROR_RESPONSE;
            result.message = "Sync blocked because Vantor server refused request";
            result.logException(exception);
            result.category = "network";
            result.subCategory = String.valueOf(exception.getStatusCode());
            if(exception instanceof WebExceptions.BasisHttpResponseException){
                WebExceptions.BasisHttpResponseException httpException = (WebExceptions.BasisHttpResponseException) exception;
                result.note = httpException.requestURL;
                result.tag = httpException.method;
            }
        }
        catch (IOException exception) {
            // Connection failures always set subCategory to networkTimeout, which syncData checks
            // to track an upload timeout.
            Log.error("RecordedDataUploadTask", "Sync blocked because Internet connection failed " + exception.toString());
            result.resultCode = SyncResult.SERVICE_CONNECTION_FAILED;
            result.message = "Sync blocked because Internet connection failed";
            result.appendDetails(NetworkUtil.describeActiveNetwork());
            result.logException(exception);
            result.category = "network";
            result.subCategory = "networkTimeout";
            if (exception instanceof WebExceptions.BasisIOException){
                WebExceptions.BasisIOException BasisIOException = (WebExceptions.BasisIOException) exception;
                result.note = BasisIOException.requestURL;
                result.tag = BasisIOException.method;
            }
        }
        catch (Exception exception) {
            // Any other exception becomes FAILED with category and subcategory other, so no
            // exception leaves upload().
            Log.error("RecordedDataUploadTask", "Failed to upload pulse data: " + exception.toString());
            result.resultCode = SyncResult.FAILED;
            result.message = "Failed to upload pulse data:";
            result.logException(exception);
            result.category = "other";
            result.subCategory = "other";
        }

        result.endTime = new Date();
        // Elapsed whole seconds: the millisecond difference is cast to int and divided with
        // integer division before the float cast, so 2500 ms gives 2.0.
        result.toValue = (float) ((int)(result.endTime.getTime() - result.startTime.getTime())/1000);
        // uploadCount is set only on success, while recordCount was set up front, so after a
        // failure the two differ.
        if (result.resultCode == SyncResult.SUCCESS){
            result.uploadCount = (int)dataFile.length();
        }
    }

    /**
     * Erases each range on the watch in order, and a non-null response with resultCode 0 counts as
     * success. The first failure sets FAILED with the watchTimeout subcategory and stops the loop,
     * so later ranges are not erased. An empty list sends nothing and leaves the result as SUCCESS
     * at step 5.
     */
    private static void eraseRanges(ArrayList<Pair<Short, Short>> ranges, SyncResult result) {

        boolean success;
        int errorCode = SyncResult.SUCCESS;

        result.step = 5;
        result.resultCode = SyncResult.SUCCESS;

        BGRequestManager brm = new BGRequestManager();
        for (Pair<Short, Short> r : ranges) {
            Log.info("RecordedDataUploadTask", String.format("Erasing Range: %d %d", r.first, r.second));
            BGResult response = brm.eraseRecordedDataRange(r.first.shortValue(), r.second.shortValue());
            success =
                    (response != null && (response.resultCode == 0));

            if (!success) {
                String logLine = String.format("Erasing Range: %d %d Failed", r.first, r.second);
                errorCode = SyncResult.FAILED;
                result.setResult(errorCode, "Erase failed", "watch", "watchTimeout");
                break;
            }
        }
    }

    /**
     * Flattens the ranges into comma-joined first,second pairs, e.g. [(1,5),(9,12)] becomes
     * 1,5,9,12; parseRanges reads this format back.
     */
    private static String rangesToString(ArrayList<Pair<Short, Short>> ranges) {

        StringBuilder encodedRanges = new StringBuilder();
        Iterator<Pair<Short, Short>> iter = ranges.iterator();
        while (iter.hasNext()) {
            Pair<Short, Short> r = iter.next();
            encodedRanges.append(r.first);
            encodedRanges.append(",");
            encodedRanges.append(r.second);
            if (iter.hasNext()) {
                encodedRanges.append(",");
            }
        }

        return encodedRanges.toString();
    }

    /**
     * A null input or an odd number of pieces gives an empty list. Short.decode also accepts hex
     * and a leading sign, and it throws for values outside the short range.
     */
    private static ArrayList<Pair<Short, Short>> parseRanges(String str) {

        ArrayList<Pair<Short, Short>> ranges = new ArrayList<Pair<Short, Short>>();

        if (str != null) {
            String[] pieces = str.split(",");

            // Are we even number?
            //
            boolean evenPieces = pieces.length % 2 == 0;
            if (evenPieces) {

                for (int i = 0; i < pieces.length; i += 2) {
                    Short rangeB;
                    Short rangeE;
                    try {
                        // A bad pair clears what was parsed so far, but the loop continues, so
                        // later pairs survive: 1,5,x,7,9,12 yields only (9,12).
                        rangeB = Short.decode(pieces[i]);
                        rangeE = Short.decode(pieces[i + 1]);
                        Pair<Short, Short> range = new Pair<Short, Short>(rangeB, rangeE);
                        ranges.add(range);
                    } catch (NumberFormatException e) {

                        // Parsing exception occurred, clear the
                        // the list of ranges we've parsed
                        //
                        ranges.clear();
                    }
                }
            }
        }
        return ranges;
    }

    /**
     * An inner class, so it can call the task's notifyProgress; both of its callbacks report step
     * 3.
     */
    private class RecordedDataProgressListener implements
            BGRequestManager.ReadRecordedDataListener
    {
        @Override
        public final void onStart() {
            notifyProgress(0.0f, 3);
        }

        @Override
        public final void onProgress(int readSize, int totalSize) {
            // A total of zero or less is ignored to avoid dividing by zero; e.g. 250 of 1000
            // reports 0.25.
            if (totalSize > 0) {
                float progress = (float)readSize/(float)totalSize;
                notifyProgress(progress, 3);
            }
        }
    }
    
    private static void traceRanges(ArrayList<Pair<Short, Short>> ranges) {
        try {
            for (Pair<Short, Short> r : ranges) {
                for (int i = r.first.shortValue(); i <= r.second.shortValue(); ++i) {
                }
            }
        } catch (Exception e) {
            Log.info("RecordedDataUploadTask", "Exception thrown while outputting instrumentation", e);
        }
    }
    
    private static void traceRangesWithFlag(ArrayList<Pair<Short, Short>> ranges, int flag) {
        try {
            for (Pair<Short, Short> r : ranges) {
                for (int i = r.first.shortValue(); i <= r.second.shortValue(); ++i) {
                }
            }
        } catch (Exception e) {
            Log.info("RecordedDataUploadTask", "Exception thrown while outputting instrumentation", e);
        }
    }
}
