/*
 * Builds the four fixed content URIs under the authority's cache path that the cache file provider
 * answers to, one per cache slot; the class holds only constants.
 */
package com.fenrato.testing.executionagent.provider;

import android.net.Uri;

/**
 * The content URIs that CacheFileProvider serves, one per CacheFileHelper.CacheId.
 */
public final class CacheFileContract {

    public static final String AUTHORITY = "com.fenrato.testing.executionagent.provider";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/cache");

    /**
     * The default slot uses the segment 0 rather than a name.
     */
    public static final Uri CONTENT_URI_DEFAULT = Uri.withAppendedPath(BASE_URI, "0");
    public static final Uri CONTENT_URI_IMAGE = Uri.withAppendedPath(BASE_URI, "image");
    public static final Uri CONTENT_URI_RESULT = Uri.withAppendedPath(BASE_URI, "result");
    public static final Uri CONTENT_URI_RECORDING = Uri.withAppendedPath(BASE_URI, "recording");

    private CacheFileContract() {}
}
