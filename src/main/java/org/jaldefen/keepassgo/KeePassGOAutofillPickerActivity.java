/*
 * Shows a searchable list of cached entries and returns the chosen one to the autofill framework
 * as the result of an authentication step. onCreate reads the target, package and two AutofillIds
 * from the launching intent, loads the candidates once and builds the layout in code. Typing
 * narrows visibleEntries with a case-insensitive substring test on each label, and the adapter is
 * rebuilt from that list so row positions line up with visibleEntries. Choosing a row builds a
 * Dataset, may remember the choice for app targets, and finishes with RESULT_OK; a bad row or
 * missing password id finishes with RESULT_CANCELED.
 */
package org.jaldefen.keepassgo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class KeePassGOAutofillPickerActivity extends Activity {
    /**
     * KeePassGOAutofillService puts its values on the launch intent under these same constants, so
     * both sides must keep using them.
     */
    static final String EXTRA_TARGET = "org.example.keepassgo.extra.AUTOFILL_TARGET";
    static final String EXTRA_PACKAGE_NAME = "org.example.keepassgo.extra.AUTOFILL_PACKAGE";
    static final String EXTRA_USERNAME_ID = "org.example.keepassgo.extra.USERNAME_ID";
    static final String EXTRA_PASSWORD_ID = "org.example.keepassgo.extra.PASSWORD_ID";

    /**
     * Filled once in onCreate and never changed after; visibleEntries is the filtered copy, and
     * row i of the adapter is always entry i of visibleEntries.
     */
    private final List<AutofillCacheStore.Entry> allEntries = new ArrayList<>();
    private final List<AutofillCacheStore.Entry> visibleEntries = new ArrayList<>();
    private String matchTarget = "";
    private String packageName = "";
    private AutofillId usernameID;
    private AutofillId passwordID;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Absent extras come back as null; onEntrySelected checks matchTarget for null, and the
        // title falls back when packageName is null or blank.
        matchTarget = intent.getStringExtra(EXTRA_TARGET);
        packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        usernameID = intent.getParcelableExtra(EXTRA_USERNAME_ID, AutofillId.class);
        passwordID = intent.getParcelableExtra(EXTRA_PASSWORD_ID, AutofillId.class);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.START);
        title.setPadding(0, 0, 0, dp(8));
        title.setText(packageName == null || packageName.trim().isEmpty()
                ? "Search KeePassGO"
                : "Search KeePassGO for " + packageName);
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        EditText searchField = new EditText(this);
        searchField.setHint("Search entries");
        root.addView(searchField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        allEntries.clear();
        // Candidates are loaded only here, so the list does not change while the activity stays
        // open.
        allEntries.addAll(AutofillCacheStore.chooserCandidates(this, matchTarget));
        visibleEntries.clear();
        visibleEntries.addAll(allEntries);

        // ArrayAdapter keeps the list it is given as its backing list, and filterEntries later
        // clears and refills it, so it needs the fresh mutable list that labelsFor returns.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labelsFor(visibleEntries));
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onEntrySelected);

        TextView emptyState = new TextView(this);
        emptyState.setPadding(0, dp(16), 0, 0);
        emptyState.setText("No KeePassGO entries are available for autofill.");
        // Chosen once from allEntries; a search that filters down to nothing shows an empty list,
        // not this message.
        emptyState.setVisibility(allEntries.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(allEntries.isEmpty() ? View.GONE : View.VISIBLE);
        root.addView(emptyState, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
        );
        // Zero height with weight 1 lets the list take all the vertical space left under the
        // title, search field and message.
        listParams.weight = 1f;
        listParams.topMargin = dp(12);
        root.addView(listView, listParams);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterEntries(s == null ? "" : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setContentView(root);
    }

    private void filterEntries(String query) {
        // Locale.US keeps lowercasing the same on every device. For example, the query "  Mail "
        // becomes "mail" and keeps the label "Gmail (bob)"; a blank query shows every entry again.
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.US);
        visibleEntries.clear();
        if (normalized.isEmpty()) {
            visibleEntries.addAll(allEntries);
        } else {
            for (AutofillCacheStore.Entry entry : allEntries) {
                if (entryLabel(entry).toLowerCase(Locale.US).contains(normalized)) {
                    visibleEntries.add(entry);
                }
            }
        }
        adapter.clear();
        adapter.addAll(labelsFor(visibleEntries));
        adapter.notifyDataSetChanged();
    }

    private void onEntrySelected(AdapterView<?> parent, View view, int position, long id) {
        // Rows come only from visibleEntries, so the bounds check guards a list changing
        // underneath; without a password id no dataset can be built, so the picker cancels.
        if (position < 0 || position >= visibleEntries.size() || passwordID == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        AutofillCacheStore.Entry entry = visibleEntries.get(position);
        // Only app-scheme targets are remembered; the service's findBoundOrBestMatch later prefers
        // this bound entry for the same target.
        if (matchTarget != null && matchTarget.startsWith(AutofillFallbackTarget.APP_SCHEME)) {
            AutofillBindingStore.rememberBinding(this, matchTarget, entry.id);
        }

        Dataset.Builder datasetBuilder = new Dataset.Builder();
        datasetBuilder.setId(entry.id);
        // Username is set only when there is a field for it and a non-blank value; the password is
        // always set on passwordID.
        if (usernameID != null && entry.username != null && !entry.username.isEmpty()) {
            datasetBuilder.setValue(usernameID, AutofillValue.forText(entry.username));
        }
        datasetBuilder.setValue(passwordID, AutofillValue.forText(entry.password));

        Intent data = new Intent();
        // The framework takes the Dataset under this extra as the answer to the authentication it
        // started and fills the fields with it.
        data.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, datasetBuilder.build());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private static List<String> labelsFor(List<AutofillCacheStore.Entry> entries) {
        List<String> labels = new ArrayList<>(entries.size());
        for (AutofillCacheStore.Entry entry : entries) {
            labels.add(entryLabel(entry));
        }
        return labels;
    }

    /**
     * Example: title " Mail ", username "bob" and path segments Root and Web give "Mail (bob) •
     * Root / Web"; a blank title becomes "Untitled entry". Title and username are trimmed, but
     * path segments are not.
     */
    private static String entryLabel(AutofillCacheStore.Entry entry) {
        StringBuilder builder = new StringBuilder();
        builder.append(entry.title == null || entry.title.trim().isEmpty()
                ? "Untitled entry"
                : entry.title.trim());
        if (entry.username != null && !entry.username.trim().isEmpty()) {
            builder.append(" (").append(entry.username.trim()).append(")");
        }
        if (entry.path != null && !entry.path.isEmpty()) {
            builder.append(" • ").append(String.join(" / ", entry.path));
        }
        return builder.toString();
    }

    private int dp(int value) {
        // Scales density-independent pixels to pixels and rounds; for example 16 at density 2.625
        // gives 42.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
