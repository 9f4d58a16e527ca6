/*
 * Pins how AutofillCacheStore picks an entry for a target and how AutofillBindingStore stores and
 * reads app bindings. Each case is set up by rewriting the cache file through TestCache. An exact
 * host is preferred to a parent domain, the longest URL path wins, and a tie at the winning level
 * gives no match. Bindings with blank parts are not written, and stored ones are read with
 * surrounding spaces ignored.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The matching and binding rules that the autofill jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AutofillMatchingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hostRules() throws Exception {
        TestCache.write(app,
                TestCache.entry("parent", "p", "https://example.com"),
                TestCache.entry("exact", "e", "https://login.example.com"),
                TestCache.entry("app", "a", "androidapp://com.example.app"));

        assertEquals("exact", AutofillCacheStore.findBestMatch(app, "login.example.com").id);
        assertEquals("parent", AutofillCacheStore.findBestMatch(app, "https://www.example.com/x").id);
        // Sharing the ending "example.com" is not enough: the match must fall at a dot, so
        // "badexample.com" gets nothing.
        assertNull(AutofillCacheStore.findBestMatch(app, "badexample.com"));
        assertEquals("app", AutofillCacheStore.findBestMatch(app, "androidapp://com.example.app").id);
        // An androidapp target matches only androidapp entries, not a web host with the same text.
        assertNull("an app named like a site", AutofillCacheStore.findBestMatch(app, "androidapp://login.example.com"));

        TestCache.write(app,
                TestCache.entry("parent", "p", "https://example.com"),
                TestCache.entry("exact", "e", "https://login.example.com"),
                TestCache.entry("twin", "t", "https://login.example.com"));
        // Two entries on the exact host make it ambiguous, and the parent entry is not used as a
        // fallback.
        assertNull("exact tie", AutofillCacheStore.findBestMatch(app, "login.example.com"));
    }

    @Test
    public void pathRules() throws Exception {
        TestCache.write(app,
                TestCache.entry("short", "s", "https://example.com/a"),
                TestCache.entry("long", "l", "https://example.com/a/b"),
                TestCache.entry("twin", "t", "https://example.com/a/b"));

        // The tie between the two "/a/b" entries is not settled by the unique, shorter "/a" entry.
        assertNull("tie", AutofillCacheStore.findBestMatch(app, "example.com/a/b/c"));

        TestCache.write(app,
                TestCache.entry("short", "s", "https://example.com/a"),
                TestCache.entry("long", "l", "https://example.com/a/b"));
        assertEquals("long", AutofillCacheStore.findBestMatch(app, "example.com/a/b/c").id);
    }

    @Test
    public void bindingRules() throws Exception {
        AutofillBindingStore.rememberBinding(app, " ", "e1");
        AutofillBindingStore.rememberBinding(app, "androidapp://com.example.app", " ");
        // Neither call writes anything, because each has a blank target or a blank entry id.
        assertFalse(new File(app.getFilesDir(), "keepassgo/autofill-bindings.json").exists());

        TestCache.write(app, TestCache.entry("e1", "alice", "https://example.com"));
        TestCache.writeFile(app, "keepassgo/autofill-bindings.json",
                "{\"apps\":{\" androidapp://com.example.app \":\" e1 \"}}");
        String bound = AutofillBindingStore.entryIDForTarget(app, "androidapp://com.example.app");
        assertEquals("e1", AutofillCacheStore.findByID(app, bound).id);
    }

    @Test
    public void findsTheCacheInItsOtherPlaces() throws Exception {
        // The cache is read from this second folder when the usual keepassgo path holds no file.
        TestCache.writeAt(app, ".config/keepassgo/autofill-cache.json",
                TestCache.entry("e1", "alice", "https://example.com"));

        assertEquals("e1", AutofillCacheStore.findBestMatch(app, "example.com").id);
    }
}
