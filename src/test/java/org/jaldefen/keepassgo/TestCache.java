package org.jaldefen.keepassgo;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes the files that the vault app leaves in this app's files folder. */
final class TestCache {
    private TestCache() {
    }

    /** An entry whose title is its id and whose password is "pw-" and its id. */
    static String entry(String id, String username, String url) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"username\":\"" + username
                + "\",\"password\":\"pw-" + id + "\",\"url\":\"" + url + "\",\"targets\":[],\"path\":[\"Root\"]}";
    }

    static void write(Context context, String... entries) throws IOException {
        writeAt(context, "keepassgo/autofill-cache.json", entries);
    }

    static void writeAt(Context context, String relativePath, String... entries) throws IOException {
        writeFile(context, relativePath, "{\"entries\":[" + String.join(",", entries) + "]}");
    }

    static void writeFile(Context context, String relativePath, String json) throws IOException {
        File file = new File(context.getFilesDir(), relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
