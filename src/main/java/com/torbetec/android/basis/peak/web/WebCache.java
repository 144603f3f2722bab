/*
 * Keeps HTTP responses as files in an "http" folder under the app cache directory. An in-memory
 * map indexes them, keyed by request path, query and fragment, and is saved beside them as
 * index.json. loadIndex must run first to fill the map from disk; store writes a response file and
 * rewrites the whole index, getEntry looks a request up, and markDirty and invalidatePrefix flag
 * entries in memory only. When the fake-data preference is on, loadIndex seeds the folder from
 * bundled assets, and clearing and dirtying are skipped.
 */
package com.torbetec.android.basis.peak.web;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.MoreObjects;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.core.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpUriRequest;

public class WebCache {

    /**
     * Replaced wholesale by loadIndex; changes reach disk only when store rewrites index.json, so
     * dirty flags set on their own are not saved.
     */
    private Map<String, CacheEntry> cacheIndex = new HashMap<>();

    public final void loadIndex() {
        // clearCache returns early in fake-data mode, so the copied assets are added to whatever
        // is already in the folder; an asset named index.json replaces the index read below.
        if (Global.INSTANCE.persistent.isWebFakeData()) {
            clearCache();

            try {
                AssetManager assets = Global.INSTANCE.appContext().getAssets();
                for (String asset : assets.list("fake_web_data")) {
                    InputStream inputStream = assets.open("fake_web_data/" + asset);
                    try {
                        File file = new File(cacheDir(), asset);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            IOUtils.copy(inputStream, fileOutputStream);
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
                Log.warn("WebCache", "Could not copy fake web data into cache", e);
            }
        }

        File indexFile = indexFile();
        // A missing or unreadable index empties the folder, because cached files are reachable
        // only through the index.
        if (indexFile.exists()) {
            try {
                new StringBuilder("Reading cache index file from: ").append(indexFile.toString());
                FileInputStream indexStream = new FileInputStream(indexFile);
                cacheIndex = Global.INSTANCE.jsonMapper.readValue(indexStream, new TypeReference<Map<String, CacheEntry>>() {});
            } catch (Exception e) {
                Log.warn("WebCache", "Could not read cache index file", e);
                Crashlytics.logException(e);
                clearCache();
            }
        } else {
            Log.warn("WebCache", "Index file is missing.  Creating new one at " + indexFile.toString());
            clearCache();
        }
    }


    /**
     * Only GET responses are kept unless the cache-everything preference is set. Any previous
     * entry for the same key has its file deleted first, and the new file gets a fresh name, so a
     * write never overwrites another entry's file.
     */
    public final synchronized void store(HttpUriRequest request, Object value, int maxAge) {
        if (!(Global.INSTANCE.persistent.isWebCacheEverything() || request.getMethod().equals("GET"))) {
            return;
        }
        String key = cacheKey(request);
        CacheEntry existingEntry = findEntry(key);
        if (existingEntry != null) {
            try {
                new StringBuilder("Deleting old cache entry stored in ").append(existingEntry.filename);
                existingEntry.getFile().delete();
            } catch (Exception e) {
                Log.debug("WebCache", "Could not delete old web cache file", e);
            }
        }

        try {
            // Example: the path /v1/users/me becomes -v1-users-me- followed by a random UUID.
            String filename = request.getURI().getPath().replace("/", "-") + "-" + UUID.randomUUID().toString();
            File f = new File(cacheDir(), filename);
            FileOutputStream fos = new FileOutputStream(f);
            OutputStream os = new BufferedOutputStream(fos);
            boolean saved = false;

            try {
                // Strings are written as bytes in the platform default charset, Bitmaps as JPEG at
                // quality 80, and other Serializable values with Java serialization; anything else
                // throws, and the outer catch logs it.
                if (value instanceof String) {
                    os.write(((String)value).getBytes());
                    os.close();
                } else if (value instanceof Bitmap) {
                    ((Bitmap)value).compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.close();
                } else if (value instanceof Serializable) {
                    ObjectOutput oos = new ObjectOutputStream(os);
                    oos.writeObject(value);
                    oos.close();
                } else {
                    throw new IllegalArgumentException("Don't know how to save a response of type " + value.getClass().getSimpleName());
                }
                saved = true;
            } finally {
                // On any failure the partly written file is closed quietly and deleted, and the
                // exception then reaches the outer catch, so no index entry is added.
                if (!saved) {
                    IOUtils.closeQuietly(fos);
                    f.delete();
                }
            }
            new StringBuilder("Saved response to cache file ").append(f.getPath());

            CacheEntry entry = new CacheEntry(filename, maxAge);
            cacheIndex.put(key, entry);

            // The whole map is rewritten on each store; if that write fails, the entry stays in
            // memory only.
            File indexFile = indexFile();
            try {
                Global.INSTANCE.jsonMapper.writeValue(indexFile, cacheIndex);
            } catch (IOException e) {
                Log.warn("WebCache", "Failed to write index file to disk", e);
            }
        } catch (Exception e) {
            Log.warn("WebCache", "Could not write web cache file", e);
        }
    }

    public final synchronized CacheEntry getEntry(HttpUriRequest request) {
        return findEntry(cacheKey(request));
    }

    private synchronized CacheEntry findEntry(String key) {
        return cacheIndex == null ? null : cacheIndex.get(key);
    }

    /**
     * The key is the path plus ?query and #fragment; scheme and host are left out, so the same
     * path on two hosts shares one entry.
     */
    private static String cacheKey(HttpUriRequest request) {
        URI uri = request.getURI();
        StringBuilder key = new StringBuilder();
        key.append(uri.getPath());
        if (uri.getQuery() != null) {
            key.append("?").append(uri.getQuery());
        }
        if (uri.getFragment() != null) {
            key.append("#").append(uri.getFragment());
        }
        return key.toString();
    }

    /**
     * Deletes every file directly in the cache folder, index.json included; when cacheDir has
     * fallen back to the app cache root, that root is emptied instead.
     */
    public final synchronized void clearCache() {
        if (Global.INSTANCE.persistent.isWebFakeData()) {
            Log.warn("WebCache", "Preference 'get fake web data' is checked, so skipping clearing the cache");
            return;
        }

        cacheIndex.clear();
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public final synchronized void markDirty(HttpUriRequest request) {
        markEntryDirty(cacheKey(request));
    }

    private synchronized void markEntryDirty(String key) {
        if (Global.INSTANCE.persistent.isWebFakeData()) {
            Log.warn("WebCache", "Preference 'get fake web data' is checked, so skipping dirtying the cache");
            return;
        }

        new StringBuilder("This cache entry is now marked as dirty: ").append(key);
        CacheEntry entry = findEntry(key);
        if (entry != null) {
            // Only the flag changes; the file and the entry stay, and this class does not act on
            // dirty itself, leaving that to callers of getEntry.
            entry.dirty = true;
        }
    }

    public final synchronized void invalidatePrefix(String prefix) {
        if (Global.INSTANCE.persistent.isWebFakeData()) {
            Log.warn("WebCache", "Preference 'get fake web data' is checked, so skipping dirtying the cache");
            return;
        }
        // Keys are gathered first and then marked; matching is a plain string prefix on the key,
        // so "/v1/sleep" also matches "/v1/sleepstats".
        Set<String> keys = cacheIndex.keySet();
        List<String> matches = new ArrayList<>();
        for (String key : keys) {
            if (key.startsWith(prefix)) {
                matches.add(key);
            }
        }
        for (String key : matches) {
            markEntryDirty(key);
        }
    }

    /**
     * Creates the http folder on demand; if that fails, it logs the failure and falls back to the
     * app cache root, so callers still get a directory.
     */
    private static File cacheDir() {
        File dir = new File(Global.INSTANCE.appContext().getCacheDir(), "http");
        if (!dir.exists() && !dir.mkdirs()) {
            Crashlytics.logException(new IllegalStateException("Unable create web cache dir: " + dir));
            dir = Global.INSTANCE.appContext().getCacheDir();
        }
        return dir;
    }

    private static File indexFile() {
        return new File(cacheDir(), "index.json");
    }

    /**
     * One index record, written to index.json by Jackson; the no-argument constructor lets Jackson
     * rebuild it when loading.
     */
    public static class CacheEntry {
        public String filename;
        public boolean dirty;
        public Date dateWritten;
        private int maxAge = 0;

        public CacheEntry() {
        }

        public CacheEntry(String filename, int maxAge) {
            this.filename = filename;
            this.dirty = false;
            this.dateWritten = new Date();
            this.maxAge = maxAge;
        }

        /**
         * JsonIgnore keeps "file" out of the saved JSON; returns null when the entry has no
         * filename.
         */
        @JsonIgnore
        public final File getFile() {
            return (filename == null ? null : new File(cacheDir(), filename));
        }

        /**
         * Reads the whole file as text in the default charset, which suits entries stored from
         * String values; returns null when there is no filename or the read fails, for example
         * after the file was deleted.
         */
        @JsonIgnore
        public final synchronized String readContent() {
            String content = null;
            File cacheFile = getFile();
            if (cacheFile != null) {
                try {
                    content = FileUtils.readFileToString(cacheFile);
                    new StringBuilder("Found cached response: ").append(content);
                } catch (Exception e) {
                    Log.warn("WebCache", "Could not read web cache file", e);
                }
            }
            return content;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("filename", filename)
                    .add("isDirty", dirty)
                    .add("dateWritten", dateWritten)
                    .add("maxAge", maxAge)
                    .toString();
        }
    }
}
