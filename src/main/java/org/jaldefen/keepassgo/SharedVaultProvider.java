package org.jaldefen.keepassgo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, the vault copies that AndroidShare writes under its shared directory. The
 * URI's last segment is the copy's file name. Nothing writes through this provider.
 */
public final class SharedVaultProvider extends ContentProvider {
    static final String AUTHORITY = "org.jaldefen.keepassgo.sharedvault";
    static final String MIME_TYPE = "application/x-keepass2";

    static Uri uriForFile(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the display name and size that receiving apps ask for, or null when there is no
     * such copy.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException missing) {
            return null;
        }
        String[] columns = projection != null
                ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("shared vaults are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("shared vaults are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("shared vaults are read-only");
    }

    /**
     * Only a file directly inside the shared directory is served, so a name such as "../x" is
     * not found.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        File directory = AndroidShare.sharedDirectory(getContext());
        String name = uri.getLastPathSegment();
        File file = name == null ? null : new File(directory, name);
        if (file == null || !file.isFile() || !directory.equals(file.getParentFile())) {
            throw new FileNotFoundException("no shared vault for " + uri);
        }
        return file;
    }
}
