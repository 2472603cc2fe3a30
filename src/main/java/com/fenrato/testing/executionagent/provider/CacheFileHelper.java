/*
 * Reads and writes whole text blobs through a content resolver, with one fixed slot per CacheId.
 * Each call maps the id to a URI from CacheFileContract, opens a stream on it, moves all bytes as
 * UTF-8 and closes the stream in a finally block. Failures are logged instead of thrown, so read
 * reports them by returning null and write gives no signal.
 */
package com.fenrato.testing.executionagent.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CacheFileHelper {
    private static final String TAG = "CacheFileProvider";

    private CacheFileHelper() {}

    public enum CacheId {
        DEFAULT,
        IMAGE,
        RESULT,
        RECORDING;

        /**
         * Cached because values() builds a new array on every call, and fromInt indexes into it.
         */
        private static final CacheId ids[] = values();

        /**
         * The int is the ordinal, so reordering the constants changes every mapping: RESULT gives
         * 2, and fromInt(2) gives RESULT back.
         */
        public static int toInt(CacheId id) {
            return id.ordinal();
        }

        /**
         * Only 0 to ids.length - 1 is accepted, so with four constants both fromInt(4) and
         * fromInt(-1) throw.
         */
        public static CacheId fromInt(int idx) throws UnsupportedOperationException {
            if (idx >= 0 && idx < ids.length) {
                return ids[idx];
            } else {
                throw new UnsupportedOperationException("Invalid CacheId index - " + idx);
            }
        }
    }

    /**
     * Returns the slot's full contents, or an empty string for an empty file. Returns null when
     * opening, reading or decoding throws, which includes a null id.
     */
    public static String read(ContentResolver resolver, CacheId id) {
        final String result;
        InputStream in = null;
        try {
            in = resolver.openInputStream(cacheIdToUri(id));
            result = readFully(in, "utf-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to read.", e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to close input stream.", e);
            }
        }

        return result;
    }

    /**
     * Any exception, including one from a null content or id, is logged and not rethrown, so the
     * caller cannot tell whether the bytes were written.
     */
    public static void write(ContentResolver resolver, String content, CacheId id) {
        OutputStream out = null;
        try {
            out = resolver.openOutputStream(cacheIdToUri(id), "rw");
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to write.", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to close output stream.", e);
            }
        }
    }

    private static String readFully(InputStream inputStream, String encoding) throws IOException {
        return new String(readFully(inputStream), encoding);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the stream. A short read just
     * appends fewer bytes.
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }

        return result.toByteArray();
    }

    /**
     * A null id matches no branch and reaches the throw, which read and write catch like any other
     * failure.
     */
    private static Uri cacheIdToUri(CacheId id) throws IllegalStateException {
        if (id == CacheId.DEFAULT) {
            return CacheFileContract.CONTENT_URI_DEFAULT;
        } else if (id == CacheId.IMAGE) {
            return CacheFileContract.CONTENT_URI_IMAGE;
        } else if (id == CacheId.RESULT) {
            return CacheFileContract.CONTENT_URI_RESULT;
        } else if (id == CacheId.RECORDING) {
            return CacheFileContract.CONTENT_URI_RECORDING;
        } else {
            throw new IllegalStateException("Invalid cache id - " + id);
        }
    }
}
