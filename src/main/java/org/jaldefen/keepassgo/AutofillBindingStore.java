/*
 * Persists a map from autofill targets to vault entry IDs as JSON under the app's files directory.
 * Each lookup reads the whole file. Each update reads it, sets one key, stamps updatedAt with the
 * current instant and rewrites the file in full. Read and write failures are logged, not thrown,
 * and a missing or unreadable file behaves as an empty map.
 */
package org.jaldefen.keepassgo;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

final class AutofillBindingStore {
    private static final String TAG = "KeePassGOAutofill";

    private AutofillBindingStore() {
    }

    /**
     * Returns the empty string when the target has no binding; the target is trimmed exactly as
     * stored keys are trimmed on read, so lookups line up.
     */
    static String entryIDForTarget(Context context, String target) {
        Bindings bindings = read(context);
        return bindings.apps.getOrDefault(normalize(target), "");
    }

    static void rememberBinding(Context context, String target, String entryID) {
        String normalizedTarget = normalize(target);
        String normalizedEntryID = entryID == null ? "" : entryID.trim();
        // Blank targets or IDs are ignored, so an empty key or value is never written.
        if (normalizedTarget.isEmpty() || normalizedEntryID.isEmpty()) {
            return;
        }

        Bindings bindings = read(context);
        // Instant.toString gives an ISO-8601 UTC timestamp.
        bindings.updatedAt = Instant.now().toString();
        // Replaces any existing binding for the same target; LinkedHashMap keeps that key's
        // original position, so the file order stays stable across rewrites.
        bindings.apps.put(normalizedTarget, normalizedEntryID);
        write(context, bindings);
    }

    private static Bindings read(Context context) {
        File file = path(context);
        if (!file.isFile()) {
            return new Bindings();
        }

        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Bindings bindings = new Bindings();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Unknown top-level fields are skipped, and JSON nulls read as empty strings
                // through nextString.
                if ("updatedAt".equals(name)) {
                    bindings.updatedAt = nextString(reader);
                } else if ("apps".equals(name)) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Keys are trimmed on read, so two stored keys that differ only by
                        // surrounding spaces collapse into one, with the later value winning.
                        bindings.apps.put(normalize(reader.nextName()), nextString(reader));
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return bindings;
        } catch (IOException error) {
            Log.e(TAG, "failed to read autofill bindings", error);
            return new Bindings();
        }
    }

    private static void write(Context context, Bindings bindings) {
        File file = path(context);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "failed to create autofill binding directory " + parent.getAbsolutePath());
            return;
        }

        // The stream is opened without append, so the file is truncated and then holds exactly the
        // current map.
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8))) {
            writer.setIndent("  ");
            writer.beginObject();
            writer.name("updatedAt").value(bindings.updatedAt);
            writer.name("apps");
            writer.beginObject();
            for (Map.Entry<String, String> entry : bindings.apps.entrySet()) {
                writer.name(entry.getKey()).value(entry.getValue());
            }
            writer.endObject();
            writer.endObject();
        } catch (IOException error) {
            Log.e(TAG, "failed to write autofill bindings", error);
        }
    }

    /**
     * Maps a JSON null to the empty string, so stored fields are never null.
     */
    private static String nextString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    private static File path(Context context) {
        return new File(new File(context.getFilesDir(), "keepassgo"), "autofill-bindings.json");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static final class Bindings {
        String updatedAt = "";
        final Map<String, String> apps = new LinkedHashMap<>();
    }
}
