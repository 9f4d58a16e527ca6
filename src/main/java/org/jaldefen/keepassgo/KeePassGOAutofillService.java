/*
 * Answers Android autofill requests from cached entries. onFillRequest reads the newest fill
 * context's view structure, takes the first password-like and username-like fields and the last
 * web domain seen, and turns package plus domain into a match target. An entry bound to that
 * target earlier through the picker is preferred, then the best cache match. A match gives one
 * ready dataset; otherwise an authentication response launches the picker activity with the field
 * ids. No context, no password field or no candidates give a null response, and save requests are
 * acknowledged without storing anything.
 */
package org.jaldefen.keepassgo;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.util.List;

public final class KeePassGOAutofillService extends AutofillService {
    private static final String TAG = "KeePassGOAutofill";

    @Override
    public void onConnected() {
        super.onConnected();
        Log.i(TAG, "service connected");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "service disconnected");
        super.onDisconnected();
    }

    @Override
    public void onFillRequest(
            FillRequest request,
            CancellationSignal cancellationSignal,
            FillCallback callback
    ) {
        try {
            Log.i(TAG, "fill request flags=" + request.getFlags());
            // The framework sends one context per request in the session; the last one holds the
            // current screen.
            List<FillContext> contexts = request.getFillContexts();
            if (contexts.isEmpty()) {
                Log.i(TAG, "fill request had no contexts");
                callback.onSuccess(null);
                return;
            }

            AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
            ParsedFields fields = new ParsedFields();
            // parseWindow fills fields in place and returns the target built from package and
            // domain.
            ParsedTarget parsedTarget = parseWindow(structure, fields);
            Log.i(TAG, "parsed target=" + parsedTarget.matchTarget
                    + " package=" + parsedTarget.packageName
                    + " usernameId=" + fields.usernameId
                    + " passwordId=" + fields.passwordId);

            if (fields.passwordId == null) {
                Log.i(TAG, "no password field found");
                callback.onSuccess(null);
                return;
            }

            AutofillCacheStore.Entry entry = findBoundOrBestMatch(parsedTarget.matchTarget);
            if (entry == null) {
                // Only reached when nothing matched directly; chooserResponse returns null when
                // the cache has no candidates for the target.
                FillResponse chooser = chooserResponse(parsedTarget, fields);
                if (chooser == null) {
                    Log.i(TAG, "no autofill cache match");
                    callback.onSuccess(null);
                    return;
                }
                Log.i(TAG, "returning chooser dataset for " + parsedTarget.matchTarget);
                callback.onSuccess(chooser);
                return;
            }

            Log.i(TAG, "matched entry title=" + entry.title + " user=" + entry.username + " host=" + entry.host);
            FillResponse response = directFillResponse(entry, fields);
            Log.i(TAG, "returning dataset");
            callback.onSuccess(response);
        } catch (Exception exception) {
            Log.e(TAG, "fill request failed", exception);
            // Any exception while parsing or matching is reported as a failure rather than thrown,
            // with the exception message as the failure text.
            callback.onFailure(exception.getMessage());
        }
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        Log.i(TAG, "save request");
        // Succeeds straight away; nothing from the request is read or stored.
        callback.onSuccess();
    }

    /**
     * An empty bound id means no binding. If the bound entry is no longer in the cache, the normal
     * best match is used instead.
     */
    private AutofillCacheStore.Entry findBoundOrBestMatch(String matchTarget) {
        String boundEntryID = AutofillBindingStore.entryIDForTarget(this, matchTarget);
        if (!boundEntryID.isEmpty()) {
            AutofillCacheStore.Entry bound = AutofillCacheStore.findByID(this, boundEntryID);
            if (bound != null) {
                return bound;
            }
        }
        return AutofillCacheStore.findBestMatch(this, matchTarget);
    }

    /**
     * Builds one dataset labelled "title (username)". The username is only set when a username
     * field was found, and the password always goes to passwordId.
     */
    private FillResponse directFillResponse(AutofillCacheStore.Entry entry, ParsedFields fields) {
        RemoteViews header = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
        header.setTextViewText(android.R.id.text1, entry.title + " (" + entry.username + ")");

        Dataset.Builder datasetBuilder = new Dataset.Builder(header);
        datasetBuilder.setId(entry.id);
        if (fields.usernameId != null) {
            datasetBuilder.setValue(fields.usernameId, AutofillValue.forText(entry.username));
        }
        datasetBuilder.setValue(fields.passwordId, AutofillValue.forText(entry.password));

        return new FillResponse.Builder()
                .addDataset(datasetBuilder.build())
                .build();
    }

    /**
     * Repeats the caller's password check so the method gives null on its own when there is no
     * field to fill.
     */
    private FillResponse chooserResponse(ParsedTarget parsedTarget, ParsedFields fields) {
        if (fields.passwordId == null) {
            return null;
        }

        List<AutofillCacheStore.Entry> candidates =
                AutofillCacheStore.chooserCandidates(this, parsedTarget.matchTarget);
        if (candidates.isEmpty()) {
            return null;
        }

        RemoteViews header = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
        header.setTextViewText(android.R.id.text1, "Search KeePassGO");

        Intent authIntent = new Intent(this, KeePassGOAutofillPickerActivity.class);
        authIntent.putExtra(KeePassGOAutofillPickerActivity.EXTRA_TARGET, parsedTarget.matchTarget);
        authIntent.putExtra(KeePassGOAutofillPickerActivity.EXTRA_PACKAGE_NAME, parsedTarget.packageName);
        authIntent.putExtra(KeePassGOAutofillPickerActivity.EXTRA_USERNAME_ID, fields.usernameId);
        authIntent.putExtra(KeePassGOAutofillPickerActivity.EXTRA_PASSWORD_ID, fields.passwordId);

        // The request code is the target's hash code, so different targets usually get separate
        // PendingIntents. Targets with equal hash codes share one, and FLAG_UPDATE_CURRENT
        // replaces its extras with the newest field ids. FLAG_MUTABLE lets the framework add its
        // own extras when it starts the picker.
        PendingIntent authPendingIntent = PendingIntent.getActivity(
                this,
                parsedTarget.matchTarget.hashCode(),
                authIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        // The picker is offered when the user focuses any of these fields; the username id is
        // added only when one was found.
        AutofillId[] requiredIds = fields.usernameId != null
                ? new AutofillId[]{fields.usernameId, fields.passwordId}
                : new AutofillId[]{fields.passwordId};

        return new FillResponse.Builder()
                .setAuthentication(requiredIds, authPendingIntent.getIntentSender(), header)
                .build();
    }

    /**
     * Windows are parsed in order into the shared fields, so the first password field across all
     * windows wins, while the last non-empty domain wins. The package comes from the activity
     * component, and is empty when there is none.
     */
    private static ParsedTarget parseWindow(AssistStructure structure, ParsedFields fields) {
        String webDomain = "";
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            AssistStructure.WindowNode windowNode = structure.getWindowNodeAt(i);
            String domain = parseNode(windowNode.getRootViewNode(), fields);
            if (!domain.isEmpty()) {
                webDomain = domain;
            }
        }

        String packageName = structure.getActivityComponent() != null
                ? structure.getActivityComponent().getPackageName()
                : "";
        return new ParsedTarget(AutofillFallbackTarget.resolve(packageName, webDomain), packageName);
    }

    /**
     * Depth-first walk that returns a domain for its subtree: a child's non-empty domain replaces
     * the node's own, and later children win. For example, a root with no domain whose children
     * report "a.com" then "b.com" returns "b.com".
     */
    private static String parseNode(AssistStructure.ViewNode node, ParsedFields fields) {
        String webDomain = node.getWebDomain() != null ? node.getWebDomain() : "";
        AutofillId autofillId = node.getAutofillId();
        if (autofillId != null) {
            // Password is tested first, so a node taken as the password field is never also taken
            // as the username field, and each field keeps its first match.
            if (fields.passwordId == null && isPasswordNode(node)) {
                fields.passwordId = autofillId;
            } else if (fields.usernameId == null && isUsernameNode(node)) {
                fields.usernameId = autofillId;
            }
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            String childDomain = parseNode(node.getChildAt(i), fields);
            if (!childDomain.isEmpty()) {
                webDomain = childDomain;
            }
        }
        return webDomain;
    }

    private static boolean isPasswordNode(AssistStructure.ViewNode node) {
        // Only text-type autofill fields can be password fields, even if their hints mention a
        // password.
        if (node.getAutofillType() != View.AUTOFILL_TYPE_TEXT) {
            return false;
        }
        // Masking keeps only the variation bits, so the text password, visible password and web
        // password variations are recognised whatever the other flags are.
        int inputType = node.getInputType() & InputType.TYPE_MASK_VARIATION;
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || inputType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
            return true;
        }
        return nodeMatches(node, "password");
    }

    private static boolean isUsernameNode(AssistStructure.ViewNode node) {
        if (node.getAutofillType() != View.AUTOFILL_TYPE_TEXT) {
            return false;
        }
        if (isPasswordNode(node)) {
            return false;
        }
        // Password-like fields are excluded first, so a field hinted "username" that is also
        // password-like is never taken as username.
        return nodeMatches(node, "username")
                || nodeMatches(node, "email")
                || nodeMatches(node, "login")
                || nodeMatches(node, "user");
    }

    private static boolean nodeMatches(AssistStructure.ViewNode node, String keyword) {
        String normalized = keyword.toLowerCase();
        // Autofill hints are checked first; for example a hint "emailAddress" contains "email".
        // Then the hint text, id entry, current text and content description are tested as
        // lowercase substrings.
        String[] hints = node.getAutofillHints();
        if (hints != null) {
            for (String hint : hints) {
                if (hint != null && hint.toLowerCase().contains(normalized)) {
                    return true;
                }
            }
        }
        return containsLower(node.getHint(), normalized)
                || containsLower(node.getIdEntry(), normalized)
                || containsLower(node.getText(), normalized)
                || containsLower(node.getContentDescription(), normalized);
    }

    private static boolean containsLower(CharSequence value, String normalizedKeyword) {
        return value != null && value.toString().toLowerCase().contains(normalizedKeyword);
    }

    private static final class ParsedFields {
        AutofillId usernameId;
        AutofillId passwordId;
    }

    private static final class ParsedTarget {
        final String matchTarget;
        final String packageName;

        ParsedTarget(String matchTarget, String packageName) {
            this.matchTarget = matchTarget;
            this.packageName = packageName;
        }
    }
}
