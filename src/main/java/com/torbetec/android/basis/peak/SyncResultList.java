/*
 * Keeps the sync history as a list of SyncResult objects, persisted as JSON in an app-private
 * file. load builds an instance from the file, and each later clear or add rewrites the whole
 * file, with save failures only logged. The list is capped at MAX_RESULTS, dropping the oldest
 * entries first.
 */
package com.torbetec.android.basis.peak;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torbetec.android.core.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class SyncResultList {
    private ArrayList<SyncResult> results = new ArrayList<SyncResult>();

    private static final String FILENAME = "sync_results.json";
    public static final int MAX_RESULTS = 200;

    private SyncResultList() { }

    public static SyncResultList load() {
        SyncResultList syncList;
        // If there is no file yet, the result is an empty list.
        if(!Global.INSTANCE.appContext().getFileStreamPath(FILENAME).exists()) {
            syncList = new SyncResultList();
        } else {
            try {
                syncList = new SyncResultList();
                FileInputStream f = Global.INSTANCE.appContext().openFileInput(FILENAME);
                syncList.results = Global.INSTANCE.jsonMapper.readValue(f,
                        new TypeReference<ArrayList<SyncResult>>() {});
            } catch (Exception e) {
                Log.error("SyncResultList", "Could not read sync history from file "  + e);
                // An unreadable or unparsable file is deleted and replaced by an empty list, so a
                // corrupt history is discarded rather than failing on every load.
                Global.INSTANCE.appContext().getFileStreamPath(FILENAME).delete();
                syncList = new SyncResultList();
            }
        }
        return syncList;
    }

    /**
     * Returns whether the write succeeded; clear and add ignore the result.
     */
    private boolean save() {
        try {
            File f = Global.INSTANCE.appContext().getFileStreamPath(FILENAME);
            Global.INSTANCE.jsonMapper.writeValue(f, results);
            return true;
        } catch(Exception e) { 
            Log.error("SyncResultList", "Could not write sync history to file "  + e);
            return false;
        }
    }

    public final void clear() {
        results.clear();
        save();
    }

    public final void add(SyncResult result) {
        results.add(result);
        // keep MAX_RESULTS results; delete the oldest
        while (results.size() > MAX_RESULTS) {
            results.remove(0);
        }
        save();
    }

    public final SyncResult get(int index) {
        return results.get(index);
    }

    /**
     * Returns null on an empty list instead of throwing.
     */
    public final SyncResult getLast() {
        if(results.size() == 0)
            return null;
        return results.get(results.size() - 1);
    }

    public final int size() {
        return results.size();
    }

    public final int countSucceeded() {
        int counter = 0;
        for(SyncResult result: results) {
            if(result.resultCode == SyncResult.SUCCESS) {
                counter++;
            }
        }
        return counter;
    }
}
