/*
 * Chooses which stored entries fit an autofill request by comparing lowercase hosts and then
 * paths. Raw URLs from the request and from each entry's targets (or its url when it has none) go
 * through normalize, which yields a host, a cleaned path and their join as url. findBestMatch
 * prefers entries naming the same host over entries naming a parent domain, then narrows by exact
 * URL and longest path prefix, giving null on any tie. relevantCandidates and chooserCandidates
 * build on it to produce sorted lists for a picker, widening step by step when nothing fits.
 */
package org.jaldefen.keepassgo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class AutofillTargetMatcher {
    private AutofillTargetMatcher() {
    }

    /**
     * Parent-domain matches count only when no entry names the host itself; if several host
     * matches tie, the result is null rather than a fallback to parent matches.
     */
    static Entry findBestMatch(List<Entry> entries, String requestedUrl) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        NormalizedTarget requested = normalize(requestedUrl);
        if (requested.host.isEmpty()) {
            return null;
        }
        List<Entry> hostMatches = new ArrayList<>();
        List<Entry> parentMatches = new ArrayList<>();
        for (Entry entry : entries) {
            if (entryMatchesHost(entry, requested.host)) {
                hostMatches.add(entry);
            } else if (entryMatchesParentHost(entry, requested.host)) {
                parentMatches.add(entry);
            }
        }
        if (!hostMatches.isEmpty()) {
            return chooseEntry(requested, hostMatches);
        }
        return chooseEntry(requested, parentMatches);
    }

    /**
     * For a non-empty input the result is never empty: when nothing relates to the request, every
     * entry is offered, sorted.
     */
    static List<Entry> chooserCandidates(List<Entry> entries, String requestedUrl) {
        if (entries == null || entries.isEmpty()) {
            return new ArrayList<>();
        }
        List<Entry> relevant = relevantCandidates(entries, requestedUrl);
        if (!relevant.isEmpty()) {
            return relevant;
        }
        return sortEntries(entries);
    }

    /**
     * Widens in three steps: the single unambiguous best match, then all same-host entries sorted,
     * then all parent-domain entries sorted; an empty list means no entry relates to the host.
     */
    static List<Entry> relevantCandidates(List<Entry> entries, String requestedUrl) {
        if (entries == null || entries.isEmpty()) {
            return new ArrayList<>();
        }
        Entry exact = findBestMatch(entries, requestedUrl);
        if (exact != null) {
            List<Entry> out = new ArrayList<>();
            out.add(exact);
            return out;
        }
        NormalizedTarget requested = normalize(requestedUrl);
        if (requested.host.isEmpty()) {
            return new ArrayList<>();
        }

        List<Entry> hostMatches = new ArrayList<>();
        List<Entry> parentMatches = new ArrayList<>();
        for (Entry entry : entries) {
            if (entryMatchesHost(entry, requested.host)) {
                hostMatches.add(entry);
            } else if (entryMatchesParentHost(entry, requested.host)) {
                parentMatches.add(entry);
            }
        }

        if (!hostMatches.isEmpty()) {
            return sortEntries(hostMatches);
        }
        if (!parentMatches.isEmpty()) {
            return sortEntries(parentMatches);
        }
        return new ArrayList<>();
    }

    static NormalizedTarget normalize(String rawTarget) {
        if (rawTarget == null) {
            return new NormalizedTarget("", "", "");
        }
        String trimmed = rawTarget.trim();
        if (trimmed.isEmpty()) {
            return new NormalizedTarget("", "", "");
        }

        // Fallback host, used when URI parsing yields no host
        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("http://")) {
            lower = lower.substring("http://".length());
        } else if (lower.startsWith("https://")) {
            lower = lower.substring("https://".length());
        }
        int slash = lower.indexOf('/');
        if (slash >= 0) {
            lower = lower.substring(0, slash);
        }
        // Cutting at the first colon removes a port, so "example.com:8080" becomes "example.com".
        int port = lower.indexOf(':');
        if (port >= 0) {
            lower = lower.substring(0, port);
        }

        // A bare "example.com/login" is parsed as https so that URI finds a host; URI keeps the
        // host's case as written, hence the lowercasing.
        String uriString = trimmed.indexOf("://") >= 0 ? trimmed : "https://" + trimmed;
        try {
            URI uri = URI.create(uriString);
            String host = uri.getHost() == null ? lower : uri.getHost().toLowerCase(Locale.US);
            // An app target keeps its scheme, so a package named like a site's domain never
            // matches that site's entries.
            if ("androidapp".equalsIgnoreCase(uri.getScheme())) {
                host = AutofillFallbackTarget.APP_SCHEME + host;
            }
            String path = cleanPath(uri.getPath());
            return new NormalizedTarget(host, path, host + path);
        } catch (IllegalArgumentException ignored) {
            return new NormalizedTarget(lower, "/", lower + "/");
        }
    }

    /**
     * Gives a leading slash and no trailing slash, so "a/b/" becomes "/a/b" and "//" becomes "/";
     * null or blank also give "/".
     */
    private static String cleanPath(String rawPath) {
        if (rawPath == null || rawPath.trim().isEmpty() || "/".equals(rawPath.trim())) {
            return "/";
        }
        String path = rawPath.trim();
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    // Returns a single unambiguous candidate, or null when the choice is ambiguous.
    private static Entry chooseEntry(NormalizedTarget requested, List<Entry> candidates) {
        if (candidates.isEmpty()) {
            return null;
        }
        // A lone candidate wins even when its path differs from the request.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        List<Entry> exactPathMatches = new ArrayList<>();
        List<Entry> bestPrefixMatches = new ArrayList<>();
        int bestPrefixLength = -1;
        for (Entry entry : candidates) {
            MatchQuality quality = bestTargetMatch(entry, requested);
            // Exact entries skip the prefix tally, so a prefix tie cannot cancel a single exact
            // winner.
            if (quality.exact) {
                exactPathMatches.add(entry);
                continue;
            }
            if (quality.prefixLength <= 0) {
                continue;
            }
            // A longer prefix resets the tie list; an equal one joins it.
            if (quality.prefixLength > bestPrefixLength) {
                bestPrefixLength = quality.prefixLength;
                bestPrefixMatches.clear();
                bestPrefixMatches.add(entry);
            } else if (quality.prefixLength == bestPrefixLength) {
                bestPrefixMatches.add(entry);
            }
        }

        if (exactPathMatches.size() == 1) {
            return exactPathMatches.get(0);
        }
        // Two or more exact matches, or no exact and no prefix match, leave the choice ambiguous.
        if (exactPathMatches.size() > 1 || bestPrefixMatches.isEmpty()) {
            return null;
        }
        return bestPrefixMatches.size() == 1 ? bestPrefixMatches.get(0) : null;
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
            if (target.host.isEmpty()) {
                continue;
            }
            // The leading dot keeps "badexample.com" from matching "example.com", while
            // "login.example.com" still matches it as a parent. An app target has no parent.
            if (!host.startsWith(AutofillFallbackTarget.APP_SCHEME) && host.endsWith("." + target.host)) {
                return true;
            }
        }
        return false;
    }

    private static List<NormalizedTarget> entryTargets(Entry entry) {
        List<String> rawTargets = entry.targets;
        // Falls back to the entry's url when it lists no targets; a fresh list is built so the
        // entry's own targets list stays empty.
        if (rawTargets.isEmpty()) {
            rawTargets = new ArrayList<>();
            rawTargets.add(entry.url);
        }
        List<NormalizedTarget> targets = new ArrayList<>();
        for (String rawTarget : rawTargets) {
            NormalizedTarget target = normalize(rawTarget);
            // Targets without a host, such as null or blank strings, are dropped and so never
            // match.
            if (!target.host.isEmpty()) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Exact means host and path both equal the request's; otherwise prefixLength is the longest
     * non-root target path that is a whole-segment prefix of the request path, or -1.
     */
    private static MatchQuality bestTargetMatch(Entry entry, NormalizedTarget requested) {
        int bestPrefixLength = -1;
        for (NormalizedTarget target : entryTargets(entry)) {
            if (target.url.equals(requested.url)) {
                return new MatchQuality(true, 0);
            }
            // Appending a slash to both sides makes "/app" a prefix of "/app/settings" (length 4)
            // but not of "/apple"; root paths are skipped since they would prefix every request.
            if ("/".equals(target.path) || !(requested.path + "/").startsWith(target.path + "/")) {
                continue;
            }
            bestPrefixLength = Math.max(bestPrefixLength, target.path.length());
        }
        return new MatchQuality(false, bestPrefixLength);
    }

    /**
     * Sorts a copy by lowercase title, then by the entry's path list joined with slashes, then by
     * id, leaving the input list untouched.
     */
    private static List<Entry> sortEntries(List<Entry> entries) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(
                Comparator.comparing((Entry entry) -> entry.title.toLowerCase(Locale.US))
                        .thenComparing(entry -> String.join("/", entry.path).toLowerCase(Locale.US))
                        .thenComparing(entry -> entry.id));
        return sorted;
    }

    /**
     * Holds one stored entry; the matching and sorting here read its id, title, url, targets and
     * path.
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

        Entry(String id,
              String title,
              String username,
              String password,
              String host,
              String url,
              List<String> targets,
              List<String> path) {
            this.id = id;
            this.title = title;
            this.username = username;
            this.password = password;
            this.host = host;
            this.url = url;
            // Both lists are copied, so later changes to the caller's lists do not alter the
            // entry.
            this.targets = new ArrayList<>(targets);
            this.path = new ArrayList<>(path);
        }
    }

    static final class NormalizedTarget {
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
     * prefixLength stays -1 when no target path prefixes the request; exact results carry 0.
     */
    private static final class MatchQuality {
        final boolean exact;
        final int prefixLength;

        MatchQuality(boolean exact, int prefixLength) {
            this.exact = exact;
            this.prefixLength = prefixLength;
        }
    }
}
