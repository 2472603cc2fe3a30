/*
 * Tests CacheFileHelper and the cache file provider through the application's ContentResolver.
 * Each CacheId keeps its own content, the provider answers only its four URIs and only for
 * reading, and CacheId.fromInt accepts 0 to 3.
 */
package com.fenrato.testing.executionagent.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheFileProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void writtenContentIsReadBackByCacheId() {
        CacheFileHelper.write(resolver, "first, longer content", CacheFileHelper.CacheId.RESULT);
        // The shorter second write must replace the first entirely, so the read gives "second"
        // with no tail of the longer text.
        CacheFileHelper.write(resolver, "second", CacheFileHelper.CacheId.RESULT);
        CacheFileHelper.write(resolver, "image", CacheFileHelper.CacheId.IMAGE);

        assertEquals("second", CacheFileHelper.read(resolver, CacheFileHelper.CacheId.RESULT));
        assertEquals("image", CacheFileHelper.read(resolver, CacheFileHelper.CacheId.IMAGE));
        // A slot never written in this test reads as null rather than throwing.
        assertNull(CacheFileHelper.read(resolver, CacheFileHelper.CacheId.RECORDING));
    }

    @Test
    public void providerServesOnlyItsFourFiles() {
        for (Uri uri : new Uri[] {CacheFileContract.CONTENT_URI_DEFAULT, CacheFileContract.CONTENT_URI_IMAGE,
                CacheFileContract.CONTENT_URI_RESULT, CacheFileContract.CONTENT_URI_RECORDING}) {
            // Every one of the four URIs reports the same item MIME type.
            assertEquals("vnd.android.cursor.item/vnd.com.telerik.testing.executionagent.provider.cache", resolver.getType(uri));
        }
        Uri other = Uri.parse("content://com.fenrato.testing.executionagent.provider/cache/other");
        // A path outside the four is refused with UnsupportedOperationException for both type and
        // open, and query, insert, update and delete are refused even on a known URI.
        assertThrows(UnsupportedOperationException.class, () -> resolver.getType(other));
        assertThrows(UnsupportedOperationException.class, () -> resolver.openInputStream(other));
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(CacheFileContract.CONTENT_URI_RESULT, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(CacheFileContract.CONTENT_URI_RESULT, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(CacheFileContract.CONTENT_URI_RESULT, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(CacheFileContract.CONTENT_URI_RESULT, null, null));
        // A known URI with no file behind it fails as a missing file instead.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(CacheFileContract.CONTENT_URI_RECORDING));
    }

    @Test
    public void cacheIdFromIntAcceptsOnlyItsOrdinals() {
        assertEquals(CacheFileHelper.CacheId.DEFAULT, CacheFileHelper.CacheId.fromInt(0));
        assertEquals(CacheFileHelper.CacheId.RECORDING, CacheFileHelper.CacheId.fromInt(3));
        // 4 is one past RECORDING and -1 is below DEFAULT; both are refused rather than wrapped or
        // clamped.
        assertThrows(UnsupportedOperationException.class, () -> CacheFileHelper.CacheId.fromInt(4));
        assertThrows(UnsupportedOperationException.class, () -> CacheFileHelper.CacheId.fromInt(-1));
    }
}
