/*
 * Reads a JSON cache of vault entries from app storage and picks the entry that best fits an
 * autofill target such as a web address. Every public lookup rereads the file, so no state is kept
 * between calls. normalizeURL reduces both targets and entry addresses to a host and a cleaned
 * path. findBestMatch prefers exact host matches over parent-domain matches, and chooseEntry then
 * narrows by path, giving null when the choice is ambiguous. chooserCandidates returns that single
 * match or, failing it, every entry sorted for the user to pick.
 */
package org.jaldefen.keepassgo;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class AutofillCacheStore {
    private static final String TAG = "KeePassGOAutofill";

    private AutofillCacheStore() {
    }

    /**
     * Returns null when the cache is empty, when the target has no host, or when no single entry
     * wins.
     */
    static Entry findBestMatch(Context context, String target) {
        List<Entry> entries = readEntries(context);
        if (entries.isEmpty()) {
            return null;
        }
        NormalizedTarget normalizedTarget = normalizeURL(target);
        if (normalizedTarget.host.isEmpty()) {
            return null;
        }

        List<Entry> exactMatches = new ArrayList<>();
        List<Entry> parentMatches = new ArrayList<>();
        // Example: for target host "mail.example.com", an entry for "mail.example.com" goes to
        // exactMatches and one for "example.com" goes to parentMatches; parent matches are used
        // only when there is no exact host match.
        for (Entry entry : entries) {
            if (entryMatchesHost(entry, normalizedTarget.host)) {
                exactMatches.add(entry);
            } else if (entryMatchesParentHost(entry, normalizedTarget.host)) {
                parentMatches.add(entry);
            }
        }

        if (!exactMatches.isEmpty()) {
            return chooseEntry(normalizedTarget, exactMatches);
        }
        return chooseEntry(normalizedTarget, parentMatches);
    }

    /**
     * A blank id returns null without reading the file; otherwise the trimmed id is compared with
     * each entry's id as stored.
     */
    static Entry findByID(Context context, String id) {
        String entryID = id == null ? "" : id.trim();
        if (entryID.isEmpty()) {
            return null;
        }
        for (Entry entry : readEntries(context)) {
            if (entryID.equals(entry.id)) {
                return entry;
            }
        }
        return null;
    }

    static List<Entry> chooserCandidates(Context context, String target) {
        List<Entry> entries = readEntries(context);
        if (entries.isEmpty()) {
            return entries;
        }
        // findBestMatch reads the cache file again on its own.
        Entry exact = findBestMatch(context, target);
        if (exact != null) {
            List<Entry> result = new ArrayList<>();
            result.add(exact);
            return result;
        }
        // Sorts case-insensitively by title, then by the path joined with "/", then by id. The
        // list is a fresh one from readEntries, so sorting it in place affects only this result.
        entries.sort(Comparator
                .comparing((Entry entry) -> entry.title.toLowerCase(Locale.US))
                .thenComparing(entry -> String.join("/", entry.path).toLowerCase(Locale.US))
                .thenComparing(entry -> entry.id));
        return entries;
    }

    /**
     * Returns a new mutable list on each call, which is empty when the file is missing or an
     * IOException occurs.
     */
    private static List<Entry> readEntries(Context context) {
        File file = findCacheFile(context);
        if (file == null) {
            Log.i(TAG, "autofill cache file not found");
            return new ArrayList<>();
        }

        try {
            return readEntries(file);
        } catch (IOException error) {
            Log.e(TAG, "failed to read autofill cache", error);
            return new ArrayList<>();
        }
    }

    private static File findCacheFile(Context context) {
        List<File> candidates = new ArrayList<>();
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            candidates.add(new File(filesDir, "keepassgo/autofill-cache.json"));
            candidates.add(new File(filesDir, ".config/keepassgo/autofill-cache.json"));
            candidates.add(new File(filesDir, "config/keepassgo/autofill-cache.json"));
        }
        File dataDir = context.getDataDir();
        if (dataDir != null) {
            candidates.add(new File(dataDir, "files/keepassgo/autofill-cache.json"));
            candidates.add(new File(dataDir, "files/.config/keepassgo/autofill-cache.json"));
            candidates.add(new File(dataDir, "files/config/keepassgo/autofill-cache.json"));
        }
        // The first existing file in the listed order wins, so the files-directory locations take
        // precedence over the data-directory ones.
        for (File candidate : candidates) {
            if (candidate.isFile()) {
                Log.i(TAG, "using autofill cache " + candidate.getAbsolutePath());
                return candidate;
            }
        }
        Log.i(TAG, "no autofill cache file in " + candidates);
        return null;
    }

    /**
     * Only the "entries" array is read; other top-level fields are skipped.
     */
    private static List<Entry> readEntries(File file) throws IOException {
        List<Entry> result = new ArrayList<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("entries".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        result.add(readEntry(reader));
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        return result;
    }

    private static Entry readEntry(JsonReader reader) throws IOException {
        String id = "";
        String title = "";
        String username = "";
        String password = "";
        String host = "";
        String url = "";
        List<String> targets = new ArrayList<>();
        List<String> path = new ArrayList<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    id = nextString(reader);
                    break;
                case "title":
                    title = nextString(reader);
                    break;
                case "username":
                    username = nextString(reader);
                    break;
                case "password":
                    password = nextString(reader);
                    break;
                case "host":
                    // The host is normalized at read time by the same rules used for targets.
                    host = normalizeHost(nextString(reader));
                    break;
                case "url":
                    url = nextString(reader);
                    break;
                case "targets":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        targets.add(nextString(reader));
                    }
                    reader.endArray();
                    break;
                case "path":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        path.add(nextString(reader));
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new Entry(id, title, username, password, host, url, targets, path);
    }

    /**
     * Maps a JSON null to the empty string, so entry fields and list items are never null.
     */
    private static String nextString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    private static String normalizeHost(String value) {
        return normalizeURL(value).host;
    }

    private static NormalizedTarget normalizeURL(String value) {
        if (value == null) {
            return new NormalizedTarget("", "", "");
        }

        String candidate = value.trim().toLowerCase(Locale.US);
        if (candidate.startsWith("http://")) {
            candidate = candidate.substring("http://".length());
        } else if (candidate.startsWith("https://")) {
            candidate = candidate.substring("https://".length());
        }
        int slash = candidate.indexOf('/');
        if (slash >= 0) {
            candidate = candidate.substring(0, slash);
        }
        int colon = candidate.indexOf(':');
        if (colon >= 0) {
            candidate = candidate.substring(0, colon);
        }

        int schemeSplit = value.indexOf("://");
        String absolute = value.trim();
        if (schemeSplit < 0) {
            absolute = "https://" + absolute;
        }
        String host = candidate;
        String path = "/";
        try {
            URI uri = URI.create(absolute);
            if (uri.getHost() != null) {
                host = uri.getHost().toLowerCase(Locale.US);
            }
            // An app target keeps its scheme, so a package named like a site's domain never
            // matches that site's entries.
            if ("androidapp".equalsIgnoreCase(uri.getScheme())) {
                host = AutofillFallbackTarget.APP_SCHEME + host;
            }
            path = cleanPath(uri.getPath());
        } catch (IllegalArgumentException ignored) {
            // Keep the manually extracted host and the root path.
        }
        return new NormalizedTarget(host, path, host + path);
    }

    /**
     * Returns "/" for null, blank or root input; otherwise it strips trailing slashes and ensures
     * a leading one, so "login//" becomes "/login".
     */
    private static String cleanPath(String value) {
        if (value == null || value.trim().isEmpty() || "/".equals(value.trim())) {
            return "/";
        }
        String path = value.trim();
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        if (!path.startsWith("/")) {
            return "/" + path;
        }
        return path;
    }

    /**
     * A single candidate is returned without checking its path. Among several candidates, one
     * exact host-plus-path match wins. More than one exact match, or a tie for the longest path
     * prefix, counts as ambiguous and returns null, as does no path match at all.
     */
    private static Entry chooseEntry(NormalizedTarget target, List<Entry> candidates) {
        if (candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        List<Entry> exactMatches = new ArrayList<>();
        List<Entry> prefixMatches = new ArrayList<>();
        int bestPrefixLength = -1;
        for (Entry entry : candidates) {
            MatchQuality quality = bestTargetMatch(entry, target);
            if (quality.exact) {
                exactMatches.add(entry);
            } else if (quality.prefixLength > 0) {
                // Keeps only the entries with the longest prefix so far; equal lengths pile up as
                // a tie.
                if (quality.prefixLength > bestPrefixLength) {
                    prefixMatches.clear();
                    prefixMatches.add(entry);
                    bestPrefixLength = quality.prefixLength;
                } else if (quality.prefixLength == bestPrefixLength) {
                    prefixMatches.add(entry);
                }
            }
        }

        if (exactMatches.size() == 1) {
            return exactMatches.get(0);
        }
        if (exactMatches.size() > 1) {
            return null;
        }
        if (!prefixMatches.isEmpty()) {
            return prefixMatches.size() == 1 ? prefixMatches.get(0) : null;
        }
        return null;
    }

    private static boolean entryMatchesHost(Entry entry, String host) {
        for (NormalizedTarget target : entryTargets(entry)) {
            if (target.host.equals(host)) {
                return true;
            }
        }
        return false;
    }

    private static boolean entryMatchesParentHost(Entry entry, String host) {
        for (NormalizedTarget target : entryTargets(entry)) {
            // Requiring the dot means "badexample.com" does not match entry host "example.com".
            // An app target has no parent.
            if (!target.host.isEmpty() && !host.startsWith(AutofillFallbackTarget.APP_SCHEME) && host.endsWith("." + target.host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the entry's targets, or its url when it has none. Values whose host normalizes to empty
     * are dropped, so an entry with no usable host matches nothing.
     */
    private static List<NormalizedTarget> entryTargets(Entry entry) {
        List<String> values = entry.targets;
        if (values.isEmpty()) {
            values = new ArrayList<>();
            values.add(entry.url);
        }
        List<NormalizedTarget> targets = new ArrayList<>();
        for (String value : values) {
            NormalizedTarget target = normalizeURL(value);
            if (!target.host.isEmpty()) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * An exact url match returns at once; otherwise it reports the longest entry path that is a
     * prefix of the target path on a segment boundary, or -1 if there is none. Appending "/" to
     * both sides enforces the boundary: for target path "/login/step", entry path "/login" matches
     * with length 6 while "/log" does not. A root path "/" never counts as a prefix.
     */
    private static MatchQuality bestTargetMatch(Entry entry, NormalizedTarget target) {
        int bestPrefixLength = -1;
        for (NormalizedTarget entryTarget : entryTargets(entry)) {
            if (entryTarget.url.equals(target.url)) {
                return new MatchQuality(true, 0);
            }
            if (!"/".equals(entryTarget.path) && (target.path + "/").startsWith(entryTarget.path + "/")) {
                bestPrefixLength = Math.max(bestPrefixLength, entryTarget.path.length());
            }
        }
        return new MatchQuality(false, bestPrefixLength);
    }

    /**
     * prefixLength is -1 when no path prefix applies, and exact results carry 0.
     */
    private static final class MatchQuality {
        final boolean exact;
        final int prefixLength;

        MatchQuality(boolean exact, int prefixLength) {
            this.exact = exact;
            this.prefixLength = prefixLength;
        }
    }

    /**
     * url is the host followed by the path, such as "example.com/login", and is the key compared
     * for exact matches.
     */
    private static final class NormalizedTarget {
        final String host;
        final String path;
        final String url;

        NormalizedTarget(String host, String path, String url) {
            this.host = host;
            this.path = path;
            this.url = url;
        }
    }

    /**
     * Holds one cache entry. Matching reads targets and url, while title, path and id order the
     * chooser list; missing or null JSON fields become empty strings or empty lists.
     */
    static final class Entry {
        final String id;
        final String title;
        final String username;
        final String password;
        final String host;
        final String url;
        final List<String> targets;
        final List<String> path;

        Entry(String id, String title, String username, String password, String host, String url, List<String> targets, List<String> path) {
            this.id = id;
            this.title = title;
            this.username = username;
            this.password = password;
            this.host = host;
            this.url = url;
            // The lists are copied, so later changes to the caller's lists do not reach the entry.
            this.targets = new ArrayList<>(targets);
            this.path = new ArrayList<>(path);
        }
    }
}
