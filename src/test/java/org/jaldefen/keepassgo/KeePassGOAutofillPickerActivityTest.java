/*
 * Starts KeePassGOAutofillPickerActivity with a target, a package name and the autofill ids of the
 * username and password fields, then reads its list, search box and result. Typing narrows the
 * list. Clicking a row returns a Dataset for that entry as the authentication result and binds the
 * target to the entry. With an empty cache the list is hidden and a message is shown instead.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeePassGOAutofillPickerActivityTest {
    private static final String TARGET = "androidapp://com.example.app";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Two fresh Views give two distinct autofill ids, which the dataset's values are later looked
     * up by.
     */
    private final AutofillId usernameId = new View(app).getAutofillId();
    private final AutofillId passwordId = new View(app).getAutofillId();

    @Test
    public void searchesPicksAndRemembersTheEntry() throws Exception {
        TestCache.write(app,
                TestCache.entry("e1", "alice", "https://bank.example"),
                TestCache.entry("e2", "bob", "https://mail.example"));
        Activity picker = start();
        ListView list = find(picker, ListView.class);
        assertEquals(2, list.getAdapter().getCount());

        // The filter leaves only e2 even though the search text is upper case and the entry's id
        // and title are "e2".
        find(picker, EditText.class).setText("E2");
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 is the one row left after filtering, so the pick is e2.
        list.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Dataset dataset = shadowOf(picker).getResultIntent()
                .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset.class);
        assertEquals("e2", dataset.getId());
        assertEquals("bob", dataset.getFieldValues().get(dataset.getFieldIds().indexOf(usernameId)).getTextValue());
        assertEquals("pw-e2", dataset.getFieldValues().get(dataset.getFieldIds().indexOf(passwordId)).getTextValue());
        // Picking also stores the binding, so a later lookup for this target gives e2 directly.
        assertEquals("e2", AutofillBindingStore.entryIDForTarget(app, TARGET));
    }

    @Test
    public void showsTheEmptyTextWithoutEntries() {
        // No cache file is written, so there are no entries to list.
        Activity picker = start();

        assertEquals(View.GONE, find(picker, ListView.class).getVisibility());
        ArrayList<View> emptyText = new ArrayList<>();
        // The empty message is found by part of its text, "available for autofill".
        picker.getWindow().getDecorView().findViewsWithText(emptyText, "available for autofill", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, emptyText.size());
        assertEquals(View.VISIBLE, emptyText.get(0).getVisibility());
    }

    private Activity start() {
        Intent intent = new Intent(app, KeePassGOAutofillPickerActivity.class)
                .putExtra(KeePassGOAutofillPickerActivity.EXTRA_TARGET, TARGET)
                .putExtra(KeePassGOAutofillPickerActivity.EXTRA_PACKAGE_NAME, "com.example.app")
                .putExtra(KeePassGOAutofillPickerActivity.EXTRA_USERNAME_ID, usernameId)
                .putExtra(KeePassGOAutofillPickerActivity.EXTRA_PASSWORD_ID, passwordId);
        return Robolectric.buildActivity(KeePassGOAutofillPickerActivity.class, intent).setup().get();
    }

    /**
     * Searches from the content view and fails with the type's simple name when no view of that
     * type is there.
     */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        T found = find(activity.findViewById(android.R.id.content), type);
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    /**
     * Depth-first search: it returns the view itself if it has the type, else the first match
     * among its children in order, else null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
