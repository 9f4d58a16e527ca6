/*
 * Picks the autofill target string: a trimmed web domain wins, otherwise the trimmed package name
 * behind the app scheme, otherwise an empty string.
 */
package org.jaldefen.keepassgo;

final class AutofillFallbackTarget {
    static final String APP_SCHEME = "androidapp://";

    private AutofillFallbackTarget() {
    }

    static String resolve(String packageName, String webDomain) {
        String domain = trim(webDomain);
        if (!domain.isEmpty()) {
            return domain;
        }
        String packageNameValue = trim(packageName);
        if (packageNameValue.isEmpty()) {
            return "";
        }
        return APP_SCHEME + packageNameValue;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
