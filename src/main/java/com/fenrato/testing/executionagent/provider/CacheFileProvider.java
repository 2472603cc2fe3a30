/*
 * Serves four fixed files in the app's cache directory to content resolvers as raw file
 * descriptors. A static UriMatcher turns each known path into a match code, and
 * matchCodeToFileName turns that code into a file name. parseMode turns the caller's mode string
 * into ParcelFileDescriptor flags before the file is opened. Query, insert, update and delete all
 * throw, so openFile and getType are the only working entry points.
 */
package com.fenrato.testing.executionagent.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class CacheFileProvider extends ContentProvider {

    private static final String TAG = "CacheFileProvider";

    /**
     * Any distinct values work, as long as none equals UriMatcher.NO_MATCH, which is what unknown
     * URIs return.
     */
    private static final int MATCH_CODE_DEFAULT = 100;
    private static final int MATCH_CODE_IMAGE = 200;
    private static final int MATCH_CODE_RESULT = 300;
    private static final int MATCH_CODE_RECORDING = 400;

    private static final String CACHE_FILE_DEFAULT = "cache-0.dat";
    private static final String CACHE_FILE_IMAGE = "image.dat";
    private static final String CACHE_FILE_RESULT = "result.dat";
    private static final String CACHE_FILE_RECORDING = "recording.dat";

    private static final String EXC_NOT_SUPPORTED =
            "Methods insert, query, update and delete are not supported.";

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    @Override
    public boolean onCreate() {
        // Nothing needs setting up here, because the matcher is built statically and the cache
        // directory is looked up on each open.
        return true;
    }

    /**
     * Synchronized on the provider instance, which serializes only the opening of the file. Reads
     * and writes on the returned descriptor happen outside this lock.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException, UnsupportedOperationException {
        return openCacheFile(uri, parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        throw new UnsupportedOperationException(EXC_NOT_SUPPORTED);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        throw new UnsupportedOperationException(EXC_NOT_SUPPORTED);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(EXC_NOT_SUPPORTED);
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException(EXC_NOT_SUPPORTED);
    }

    @Override
    public synchronized String getType(Uri uri) {
        // Every known path gets the same single-item MIME type. An unknown URI throws instead of
        // returning null.
        switch(sUriMatcher.match(uri)) {
            case MATCH_CODE_DEFAULT:
            case MATCH_CODE_IMAGE:
            case MATCH_CODE_RESULT:
            case MATCH_CODE_RECORDING:
                return "vnd.android.cursor.item/vnd.com.telerik.testing.executionagent.provider.cache";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = CacheFileContract.AUTHORITY;

        // Paths must match exactly, so a URI such as cache/1 or cache/image/x gets NO_MATCH.
        matcher.addURI(authority, "cache/0", MATCH_CODE_DEFAULT);
        matcher.addURI(authority, "cache/image", MATCH_CODE_IMAGE);
        matcher.addURI(authority, "cache/result", MATCH_CODE_RESULT);
        matcher.addURI(authority, "cache/recording", MATCH_CODE_RECORDING);

        return matcher;
    }

    private ParcelFileDescriptor openCacheFile(Uri uri, int modeFlags)
            throws FileNotFoundException, UnsupportedOperationException {
        // An unknown URI throws UnsupportedOperationException here, before any file is touched.
        // The file lives in getCacheDir, and opening a missing file without the create flag raises
        // FileNotFoundException.
        String name = matchCodeToFileName(sUriMatcher.match(uri));
        File file = new File(getContext().getCacheDir(), name);
        return ParcelFileDescriptor.open(file, modeFlags);
    }

    private String matchCodeToFileName(int matchCode) throws UnsupportedOperationException {
        String name;
        switch(matchCode) {
            case MATCH_CODE_DEFAULT:
                name = CACHE_FILE_DEFAULT;
                break;
            case MATCH_CODE_IMAGE:
                name = CACHE_FILE_IMAGE;
                break;
            case MATCH_CODE_RESULT:
                name = CACHE_FILE_RESULT;
                break;
            case MATCH_CODE_RECORDING:
                name = CACHE_FILE_RECORDING;
                break;
            default:
                throw new UnsupportedOperationException("Invalid match code: " + matchCode);
        }

        return name;
    }

    /**
     * "w" gives write-only with create and truncate, so each write replaces the old bytes, and "r"
     * ORs in the read flag; both together equal MODE_READ_WRITE. For example, "rw" gives
     * read-write with create and truncate, "r" gives read-only, and a string with neither letter
     * gives 0. A null mode throws NullPointerException.
     */
    private int parseMode(String mode) {
        int modeFlags = 0;

        // Checked before "r" because this is a plain assignment; the later OR then adds to these
        // flags instead of being overwritten.
        if (mode.contains("w")) {
            modeFlags = ParcelFileDescriptor.MODE_WRITE_ONLY |
                        ParcelFileDescriptor.MODE_CREATE |
                        ParcelFileDescriptor.MODE_TRUNCATE;
        }
        if (mode.contains("r")) {
            modeFlags |= ParcelFileDescriptor.MODE_READ_ONLY;
        }

        return modeFlags;
    }
}
