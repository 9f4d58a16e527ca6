/*
 * Copies a vault file into the app's shared export directory and offers it to other apps through
 * the system share sheet. shareVault first checks that the source exists and copies it. It then
 * turns the copy's file name into a URI via SharedVaultProvider and starts a chooser for an
 * ACTION_SEND intent that carries that URI with read access granted.
 */
package org.jaldefen.keepassgo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AndroidShare {
    private static final String DEFAULT_TITLE = "KeePassGO Vault";

    private AndroidShare() {
    }

    public static void shareVault(Context context, String path, String title) throws IOException {
        File source = new File(path);
        if (!source.isFile()) {
            throw new IOException("vault file not found: " + path);
        }

        // The export's name comes from the vault's file name, so sharing the same vault again
        // overwrites the earlier export.
        File exported = copyToSharedExport(context, source);
        Uri uri = SharedVaultProvider.uriForFile(exported.getName());

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(SharedVaultProvider.MIME_TYPE);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_TITLE, sanitizeTitle(title, source.getName()));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(send, "Share vault");
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant is set on the chooser as well, so that it carries through to the app the
        // user picks.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(chooser);
    }

    static File sharedDirectory(Context context) {
        return new File(new File(context.getFilesDir(), "keepassgo"), "shared");
    }

    private static File copyToSharedExport(Context context, File source) throws IOException {
        File targetDir = sharedDirectory(context);
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("failed to create " + targetDir.getAbsolutePath());
        }
        File target = new File(targetDir, sanitizeFilename(source.getName()));
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream, so the loop copies until then.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        return target;
    }

    /**
     * Appends ".kdbx" unless already present, and the check is case-sensitive: "vault" becomes
     * "vault.kdbx", "Vault.KDBX" becomes "Vault.KDBX.kdbx", and a null or blank name becomes
     * "shared-vault.kdbx".
     */
    private static String sanitizeFilename(String filename) {
        String value = filename == null ? "" : filename.trim();
        if (value.isEmpty()) {
            return "shared-vault.kdbx";
        }
        if (value.endsWith(".kdbx")) {
            return value;
        }
        return value + ".kdbx";
    }

    /**
     * Returns the first non-blank trimmed value of the title and then the file name, else the
     * fixed default; a null title with file "work.kdbx" gives "work.kdbx".
     */
    private static String sanitizeTitle(String title, String filename) {
        String value = title == null ? "" : title.trim();
        if (!value.isEmpty()) {
            return value;
        }
        value = filename == null ? "" : filename.trim();
        if (!value.isEmpty()) {
            return value;
        }
        return DEFAULT_TITLE;
    }
}
