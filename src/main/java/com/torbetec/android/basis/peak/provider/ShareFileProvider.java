/*
 * Exposes files kept in the sharing subfolder of the app cache as read-only content URIs.
 * getShareUri turns a file into a URI under the Sharing authority using only the file's name, and
 * openFile reverses this by looking up that name in the sharing folder. A file must therefore be
 * written there before its URI is handed out. getType reports image/jpeg for every URI, query
 * returns null, and the write operations throw.
 */
package com.torbetec.android.basis.peak.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.core.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareFileProvider extends ContentProvider
{
    private final static String tag = ShareFileProvider.class.getSimpleName();

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate()
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only URIs with exactly one path segment match; a nested path or the bare authority ends
        // in the default branch of openFile.
        uriMatcher.addURI("com.torbetec.android.basis.peak.Sharing", "*", 1);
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
        return "image/jpeg";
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
                // Keep only the file name so a decoded segment cannot leave the sharing folder
                String path = new File(uri.getLastPathSegment()).getName();
                // For a URI ending in /photo.jpg, the name photo.jpg resolves to photo.jpg inside
                // the cache sharing folder. open below then throws FileNotFoundException if no
                // such file exists.
                File file = new File(BasisFileUtil.getCacheSubDir(getContext(), "sharing"), path);
                if (file == null) {
                    Log.error(tag, "Cannot open file" + uri);
                    throw new FileNotFoundException("Cannot open file: " + uri.toString());
                }

                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            default:
            {
                Log.error(tag, "Unsupported uri:" + uri);
                throw new FileNotFoundException("Unsupported uri:: " + uri.toString());
            }
        }
    }

    public static Uri getShareUri(File file) {
        String basePath = "content://com.torbetec.android.basis.peak.Sharing/";
        // Directories are dropped, so /any/dir/img.jpg becomes .../Sharing/img.jpg, and openFile
        // finds it only if img.jpg sits in the sharing folder.
        return Uri.parse(basePath + file.getName());
    }
}
