/*
 * Drives KeePassGOAccessibilityService with a hand-built node tree: a root for a given package
 * holding a URL bar, a username field hinted "Email" and a password field. The service fills the
 * cached entry for the page shown in the URL bar and sets each field's text once. It leaves the
 * fields untouched for another browser package or for an address with no matching entry.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeePassGOAccessibilityServiceTest {
    private KeePassGOAccessibilityService service;
    private AccessibilityNodeInfo username;
    private AccessibilityNodeInfo password;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(KeePassGOAccessibilityService.class);
        // Every case starts from one cached entry, e1 for example.com/login, whose password
        // TestCache makes "pw-e1".
        TestCache.write(service, TestCache.entry("e1", "alice", "https://example.com/login"));
    }

    @Test
    public void fillsAChromeLoginFormOnce() {
        showPage("com.android.chrome", "example.com/login");

        event();
        assertEquals("alice", textSet(username));
        assertEquals("pw-e1", textSet(password));

        event();
        // A second content change on the same page must not fill again, so the password node still
        // shows its single action.
        assertEquals(1, shadowOf(password).getPerformedActionsWithArgs().size());
    }

    @Test
    public void leavesOtherAppsAndUnmatchedPagesAlone() {
        showPage("com.example.browser", "example.com/login");
        event();
        assertTrue(shadowOf(password).getPerformedActionsWithArgs().isEmpty());

        // showPage builds fresh nodes, so the check below sees only actions on this second page.
        showPage("com.android.chrome", "unknown.example");
        event();
        assertTrue(shadowOf(password).getPerformedActionsWithArgs().isEmpty());
    }

    /** Makes the active window's node tree: the url bar and a login form under it. */
    private void showPage(String packageName, String address) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        AccessibilityNodeInfo urlBar = AccessibilityNodeInfo.obtain();
        // The URL bar is found by its view id, which is the package name followed by
        // ":id/url_bar".
        urlBar.setViewIdResourceName(packageName + ":id/url_bar");
        urlBar.setEditable(true);
        urlBar.setText(address);
        username = AccessibilityNodeInfo.obtain();
        username.setEditable(true);
        username.setHintText("Email");
        password = AccessibilityNodeInfo.obtain();
        password.setEditable(true);
        password.setPassword(true);
        shadowOf(root).addChild(urlBar);
        shadowOf(root).addChild(username);
        shadowOf(root).addChild(password);
        shadowOf(service).setRootInActiveWindow(root);
    }

    private void event() {
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
    }

    private static String textSet(AccessibilityNodeInfo node) {
        List<Pair<Integer, Bundle>> actions = shadowOf(node).getPerformedActionsWithArgs();
        // Exactly one action is expected, and it must be ACTION_SET_TEXT; the text it carried is
        // returned.
        assertEquals(1, actions.size());
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) actions.get(0).first);
        return actions.get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }
}
