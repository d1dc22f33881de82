/*
 * Checks ApkProvider through a ContentResolver. A three-byte file is written under a random name
 * in the cache's "installer" folder and then read back by URI, together with its package-archive
 * MIME type, display name and size. Opening the file for writing must fail, and so must deleting
 * it. Reading must also fail for a name that climbs out with "../" and for a URI with an extra
 * path segment.
 */
package ru.welvazo.spaceplace;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
	@Test public void servesInstallerApksReadOnlyAndRefusesOtherNames() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File folder = new File(app.getCacheDir(), "installer");
		// mkdirs returns true only when it creates the folder, so the test also requires the
		// folder to be absent at the start.
		assertTrue(folder.mkdirs());
		String name = UUID.randomUUID() + ".apk";
		Files.write(new File(folder, name).toPath(), new byte[] {1, 2, 3});
		Uri uri = ApkProvider.uri(app, name);
		ContentResolver resolver = app.getContentResolver();
		assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
		try (InputStream apk = resolver.openInputStream(uri)) {
			assertArrayEquals(new byte[] {1, 2, 3}, apk.readAllBytes());
		}
		try (Cursor row = resolver.query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(name, row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(ApkProvider.uri(app, "../" + name)));
		assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(
			uri.buildUpon().appendPath(name).build()));
	}
}
