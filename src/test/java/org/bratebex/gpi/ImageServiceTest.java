/*
 * Calls ImageService.getImage directly with three kinds of address. ftp URLs and relative
 * thumbnails paths are fetched, written to glacier_photos under the external cache, and reported
 * as cached on the next call. Other URLs are decoded from the stream with no file. A missing
 * source behaves differently for each kind: an ftp miss still reports a location but gives no
 * bitmap, a thumbnail miss gives no image, and any other URL makes getImage itself return null.
 */
package org.bratebex.gpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import org.bratebex.gpi.model.ImageFileInfo;
import org.bratebex.gpi.service.ImageService;
import org.bratebex.gpi.stub.CollectionServer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageServiceTest extends Host {
    private ImageService service;

    @Before
    public void setUp() {
        // A service of its own, built without binding, so getImage is called directly and its
        // result checked at once.
        service = Robolectric.buildService(ImageService.class).create().get();
    }

    private File saved(String name) {
        return new File(service.getExternalCacheDir(), "glacier_photos/" + name);
    }

    @Test
    public void ftpImagesAreSavedThenTakenFromTheCache() {
        ImageFileInfo first = service.getImage("ftp://localhost/images/dahli0003.png");
        assertEquals(saved("dahli0003.png"), first.getLocation());
        assertFalse(first.isCached());
        assertNotNull(((BitmapDrawable) first.getImage()).getBitmap());
        ImageFileInfo again = service.getImage("ftp://localhost/images/dahli0003.png");
        assertTrue(again.isCached());
        assertEquals(first.getLocation(), again.getLocation());
    }

    @Test
    public void aMissingFtpFileGivesNoBitmap() {
        ImageFileInfo info = service.getImage("ftp://localhost/images/none.png");
        // A location is still given even though nothing was written there.
        assertFalse(info.getLocation().exists());
        assertNull(((BitmapDrawable) info.getImage()).getBitmap());
    }

    @Test
    public void thumbnailsComeFromTheCollectionServerAndAreCached() {
        ImageFileInfo first = service.getImage("thumbnails/astro0003_thumb.png");
        assertEquals(saved("astro0003_thumb.png"), first.getLocation());
        assertFalse(first.isCached());
        assertNotNull(((BitmapDrawable) first.getImage()).getBitmap());
        assertTrue(service.getImage("thumbnails/astro0003_thumb.png").isCached());

        ImageFileInfo missing = service.getImage("thumbnails/none_thumb.png");
        assertNull(missing.getImage());
        // A failed thumbnail leaves no file in the cache.
        assertFalse(saved("none_thumb.png").exists());
    }

    @Test
    public void otherUrlsAreStreamedWithoutAFile() {
        ImageFileInfo info = service.getImage("http://localhost:" + CollectionServer.HTTP_PORT + "/gpc/thumbnails/nps0004_thumb.png");
        assertNotNull(((BitmapDrawable) info.getImage()).getBitmap());
        assertNull(info.getLocation());
        assertNull(service.getImage("http://localhost:" + CollectionServer.HTTP_PORT + "/gpc/thumbnails/none_thumb.png"));
    }
}
