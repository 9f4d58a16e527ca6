/*
 * Checks that sharing a vault copies it into the shared directory and opens a chooser. The
 * chooser's send intent points at a content URI that the app's own provider can open, give a type
 * for and describe. A second case checks that a source path that is a directory, not a file, is
 * refused with an IOException.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidShareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharesACopyThroughTheProvider() throws Exception {
        byte[] vault = {1, 2, 3, 4, 5};
        File source = new File(app.getCacheDir(), "work.db");
        Files.write(source.toPath(), vault);

        // The title passed is blank, and the title assertion below expects the source's file name,
        // "work.db", in its place.
        AndroidShare.shareVault(app, source.getPath(), " ");

        // The copy keeps the source name and gains ".kdbx", so "work.db" becomes "work.db.kdbx".
        File copy = new File(AndroidShare.sharedDirectory(app), "work.db.kdbx");
        assertArrayEquals(vault, Files.readAllBytes(copy.toPath()));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("work.db", send.getStringExtra(Intent.EXTRA_TITLE));
        // Without this read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(vault, in.readAllBytes());
        }
        // The send intent's type must equal what SharedVaultProvider.getType reports, which is its
        // fixed MIME type.
        assertEquals(send.getType(), app.getContentResolver().getType(uri));
        // A null projection makes the provider answer both the display name and the size columns.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("work.db.kdbx", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(vault.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void refusesAPathThatIsNotAFile() {
        // The cache directory exists but is not a regular file.
        assertThrows(IOException.class, () -> AndroidShare.shareVault(app, app.getCacheDir().getPath(), "x"));
    }
}
