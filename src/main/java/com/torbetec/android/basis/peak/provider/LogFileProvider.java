/*
 * Serves the app's log file to other apps through a read-only content URI. onCreate registers one
 * pattern under the log authority, and openFile maps any URI that matches it to the single file
 * returned by Log.getLogFile(). query returns null, and getType, insert, delete and update throw
 * UnsupportedOperationException, so opening the file is the only operation that works.
 */
package com.torbetec.android.basis.peak.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torbetec.android.core.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class LogFileProvider extends ContentProvider
{
    private final static String tag = LogFileProvider.class.getSimpleName();

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate()
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The * matches exactly one path segment of any text. A URI with one segment, such as
        // /app.log, gets code 1, while the bare authority or a two-segment path falls to the
        // default branch.
        uriMatcher.addURI("com.torbetec.android.basis.peak.logprovider", "*", 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause, String[] whereArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        switch (uriMatcher.match(uri)) {
            case 1:
                File file = Log.getLogFile();

                if (file == null) {
                    Log.error(tag, "Cannot open file");
                    throw new FileNotFoundException("Cannot open file" + Log.getLogFilePath());
                }

                // The segment's text and the requested mode are both ignored, so every match opens
                // the same file read-only. open throws FileNotFoundException if the file does not
                // exist.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            default:
            {
                Log.error(tag, "Unsupported uri:" + uri);
                throw new FileNotFoundException("Unsupported uri:" + uri.toString());
            }
        }
    }
}
