/*
 * Fills login forms in Chrome from cached credentials, using the accessibility tree of the active
 * window. On each event the whole window is walked once to collect the address-bar text and the
 * editable fields. That address is matched through AutofillCacheStore, and the entry's username
 * and password are written with set-text actions. A signature kept between events stops the same
 * form being filled again with the same entry. Any exception is logged and swallowed, so one bad
 * event does not stop the service.
 */
package org.jaldefen.keepassgo;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public final class KeePassGOAccessibilityService extends AccessibilityService {
    private static final String TAG = "KeePassGOA11y";
    /**
     * Starts empty, so the first fill never matches it. It changes only after at least one
     * set-text action succeeds, so a fill where nothing was written is tried again on the next
     * event.
     */
    private String lastFilledSignature = "";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // The event's type and source are not used; every event re-reads the whole active
            // window.
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root == null) {
                return;
            }

            CharSequence packageNameValue = root.getPackageName();
            // contentEquals compares characters across CharSequence types, so only windows whose
            // root package is exactly Chrome's go on.
            if (packageNameValue == null || !"com.android.chrome".contentEquals(packageNameValue)) {
                return;
            }

            ChromeForm form = inspectChrome(root);
            // A null form means no address-bar text was found; without a password field there is
            // nothing to fill.
            if (form == null || form.passwordField == null) {
                return;
            }

            AutofillCacheStore.Entry entry = AutofillCacheStore.findBestMatch(this, form.url);
            if (entry == null) {
                Log.i(TAG, "no accessibility-fill match for " + form.url);
                return;
            }

            // Skip re-filling the same form with the same entry on repeated events.
            String fillSignature = form.url + "|" + entry.username + "|" + nodeKey(form.passwordField);
            if (fillSignature.equals(lastFilledSignature)) {
                return;
            }

            boolean handled = false;
            if (form.usernameField != null) {
                // The non-short-circuit |= still sets the password when the username action fails;
                // handled becomes true if either action succeeded.
                handled |= setNodeText(form.usernameField, entry.username);
            }
            handled |= setNodeText(form.passwordField, entry.password);
            if (handled) {
                lastFilledSignature = fillSignature;
                Log.i(TAG, "filled login form for " + form.url + " with " + entry.username);
            }
        } catch (Exception exception) {
            Log.e(TAG, "accessibility fill failed", exception);
        }
    }

    @Override
    public void onInterrupt() {
        Log.i(TAG, "accessibility service interrupted");
    }

    /**
     * Returns null when the walk saw no address-bar text. The walk picks the first password-like
     * and username-like fields in tree order, and the loops below are fallbacks over the same
     * collected nodes. For example, with a "Full name" field followed by a password field, no
     * username keyword matches, so "Full name" becomes the username target.
     */
    private static ChromeForm inspectChrome(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> editableNodes = new ArrayList<>();
        ChromeForm form = new ChromeForm();
        walk(root, editableNodes, form);
        if (form.url.isEmpty()) {
            return null;
        }

        if (form.passwordField == null) {
            for (AccessibilityNodeInfo node : editableNodes) {
                if (isPasswordNode(node)) {
                    form.passwordField = node;
                    break;
                }
            }
        }

        if (form.usernameField == null && form.passwordField != null) {
            for (AccessibilityNodeInfo node : editableNodes) {
                if (node.equals(form.passwordField)) {
                    continue;
                }
                if (isUsernameNode(node)) {
                    form.usernameField = node;
                    break;
                }
            }
            // Fall back to the first other editable field.
            if (form.usernameField == null) {
                for (AccessibilityNodeInfo node : editableNodes) {
                    if (node.equals(form.passwordField)) {
                        continue;
                    }
                    form.usernameField = node;
                    break;
                }
            }
        }
        return form;
    }

    /**
     * Pre-order depth-first walk. A node whose id ends in the URL-bar suffix is read only for its
     * text and is never collected as editable. If several such nodes have text, the last one
     * visited sets the URL.
     */
    private static void walk(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> editableNodes, ChromeForm form) {
        if (node == null) {
            return;
        }

        CharSequence viewId = node.getViewIdResourceName();
        if (viewId != null && viewId.toString().endsWith(":id/url_bar")) {
            CharSequence text = node.getText();
            if (text != null) {
                form.url = text.toString().trim();
            }
        } else if (node.isEditable()) {
            editableNodes.add(node);
            // Password is tested first, so a node taken as the password field is never also taken
            // as the username field.
            if (form.passwordField == null && isPasswordNode(node)) {
                form.passwordField = node;
            } else if (form.usernameField == null && isUsernameNode(node)) {
                form.usernameField = node;
            }
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                walk(child, editableNodes, form);
            }
        }
    }

    private static boolean isPasswordNode(AccessibilityNodeInfo node) {
        if (node.isPassword()) {
            return true;
        }
        // Besides the platform password flag, any field whose hint, text, description, id or pane
        // title contains "password" counts.
        return nodeMatches(node, "password");
    }

    private static boolean isUsernameNode(AccessibilityNodeInfo node) {
        if (isPasswordNode(node)) {
            return false;
        }
        // Password-like fields are excluded first. A field then matches if any of the four
        // keywords appears in any checked property, including text already typed into it.
        return nodeMatches(node, "username")
                || nodeMatches(node, "email")
                || nodeMatches(node, "login")
                || nodeMatches(node, "user");
    }

    private static boolean nodeMatches(AccessibilityNodeInfo node, String keyword) {
        // toLowerCase with no locale uses the device default, on both the keyword and each
        // property value.
        String normalized = keyword.toLowerCase();
        return containsLower(node.getHintText(), normalized)
                || containsLower(node.getText(), normalized)
                || containsLower(node.getContentDescription(), normalized)
                || containsLower(node.getViewIdResourceName(), normalized)
                || containsLower(node.getPaneTitle(), normalized);
    }

    private static boolean containsLower(CharSequence value, String normalizedKeyword) {
        return value != null && value.toString().toLowerCase().contains(normalizedKeyword);
    }

    /**
     * Returns false without acting for a null node, a null value or a non-editable node; otherwise
     * it returns whether ACTION_SET_TEXT succeeded, which replaces the field's whole text.
     */
    private static boolean setNodeText(AccessibilityNodeInfo node, String value) {
        if (node == null || !node.isEditable() || value == null) {
            return false;
        }
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    /**
     * Prefers the resource id, then the unique id on SDK Q and later, then the hint, and finally
     * the node's hash code as the last resort.
     */
    private static String nodeKey(AccessibilityNodeInfo node) {
        CharSequence viewId = node.getViewIdResourceName();
        if (viewId != null) {
            return viewId.toString();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return String.valueOf(node.getUniqueId());
        }
        CharSequence hint = node.getHintText();
        return hint != null ? hint.toString() : String.valueOf(node.hashCode());
    }

    private static final class ChromeForm {
        /**
         * Empty rather than null, so inspectChrome can test isEmpty without a null check.
         */
        String url = "";
        AccessibilityNodeInfo usernameField;
        AccessibilityNodeInfo passwordField;
    }
}
