/*
 * Feeds KeePassGOAutofillService fill and save requests built from a real LoginForm activity, so
 * the AssistStructure holds the same views and autofill ids that Android would report. fill turns
 * a form and an optional app package into a FillRequest, collects the reply in FillAnswer and
 * returns the response. That response is null both when the service answers with nothing and when
 * it fails. The cases cover a single web match, an app bound to an entry through the bindings
 * file, the picker offered when no single entry matches, no answer without a password field, and
 * save requests answered with success.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeePassGOAutofillServiceTest {
    private static final String APP = "com.example.app";

    private KeePassGOAutofillService service;

    @Before
    public void setUp() {
        service = Robolectric.setupService(KeePassGOAutofillService.class);
    }

    @Test
    public void fillsTheOneMatchingEntryForAWebPage() throws Exception {
        TestCache.write(service, TestCache.entry("e1", "alice", "https://example.com"));
        // The page domain "login.example.com" reaches the entry for "example.com" through its
        // parent domain.
        LoginForm form = form("login.example.com", true);

        FillResponse response = fill(form, null);

        List<Dataset> datasets = response.getDatasets();
        assertEquals(1, datasets.size());
        assertValues(datasets.get(0), form, "alice", "pw-e1");
    }

    @Test
    public void fillsTheEntryBoundToAnApp() throws Exception {
        TestCache.write(service,
                TestCache.entry("e1", "alice", "https://example.com"),
                TestCache.entry("e2", "bob", "https://other.example"));
        TestCache.writeFile(service, "keepassgo/autofill-bindings.json",
                "{\"apps\":{\"androidapp://" + APP + "\":\"e2\"}}");
        LoginForm form = form(null, true);

        FillResponse response = fill(form, APP);

        assertEquals(1, response.getDatasets().size());
        assertValues(response.getDatasets().get(0), form, "bob", "pw-e2");
    }

    @Test
    public void offersThePickerWhenNoSingleEntryMatches() throws Exception {
        LoginForm form = form("example.com", true);
        // With no cache file the service answers with a null response.
        assertNull("empty cache", fill(form, null));

        // Two entries on the same URL tie, so no single entry can be filled.
        TestCache.write(service,
                TestCache.entry("e1", "alice", "https://example.com"),
                TestCache.entry("e2", "bob", "https://example.com"));
        FillResponse response = fill(form, APP);

        // Under Robolectric the authentication IntentSender is a RoboIntentSender, whose pending
        // intent keeps the intent that starts the picker.
        RoboIntentSender sender = (RoboIntentSender) response.getAuthentication();
        Intent picker = shadowOf(sender.getPendingIntent()).getSavedIntent();
        assertEquals(KeePassGOAutofillPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker gets the web domain as its target when the form has one, even though an app
        // package is given too.
        assertEquals("example.com", picker.getStringExtra(KeePassGOAutofillPickerActivity.EXTRA_TARGET));
        assertEquals(APP, picker.getStringExtra(KeePassGOAutofillPickerActivity.EXTRA_PACKAGE_NAME));
        assertEquals(form.username.getAutofillId(),
                picker.getParcelableExtra(KeePassGOAutofillPickerActivity.EXTRA_USERNAME_ID, AutofillId.class));
        assertEquals(form.password.getAutofillId(),
                picker.getParcelableExtra(KeePassGOAutofillPickerActivity.EXTRA_PASSWORD_ID, AutofillId.class));

        // The cache still holds the tied entries, yet a form without a password field gets no
        // response at all.
        assertNull("no password field", fill(form("example.com", false), null));
    }

    @Test
    public void answersSaveRequestsWithSuccess() throws Exception {
        boolean[] succeeded = {false};
        ISaveCallback recorder = new ISaveCallback() {
            @Override
            public void onSuccess(android.content.IntentSender intentSender) {
                succeeded[0] = true;
            }

            @Override
            public void onFailure(CharSequence message) {
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        // SaveCallback's constructor taking an ISaveCallback is not public, so reflection opens it
        // to let the recorder see the service's reply.
        Constructor<SaveCallback> constructor = SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
        constructor.setAccessible(true);

        // An empty request with no contexts is enough, because only the call to onSuccess is
        // checked.
        service.onSaveRequest(new SaveRequest(new ArrayList<>(), null, null), constructor.newInstance(recorder));

        assertTrue(succeeded[0]);
    }

    /** Builds the form's structure as Android does and hands the request to the service. */
    private FillResponse fill(LoginForm form, String appPackage) {
        // Building the structure from the running activity gives the view tree and autofill ids
        // that the dataset assertions look up.
        AssistStructure structure = new AssistStructure(form, true, 0);
        if (appPackage != null) {
            // The structure names an activity component only when a package is given, which
            // carries the app's package into the request; a null package leaves a web-only
            // request.
            structure.setActivityComponent(new ComponentName(appPackage, appPackage + ".LoginActivity"));
        }
        List<FillContext> contexts = new ArrayList<>();
        // The password field is the focused view of the single context, and request id 1 matches
        // the id given to the callback.
        contexts.add(new FillContext(1, structure, form.password.getAutofillId()));
        FillRequest request = new FillRequest(1, contexts, new ArrayList<>(), null, 0, null, null);
        FillAnswer answer = new FillAnswer();

        service.onFillRequest(request, null, new FillCallback(answer, 1));

        // The service must answer within onFillRequest itself for this check to pass.
        assertTrue("answered", answer.answered);
        return answer.response;
    }

    private static LoginForm form(String webDomain, boolean withPassword) {
        Intent intent = new Intent()
                .putExtra(LoginForm.WEB_DOMAIN, webDomain)
                .putExtra(LoginForm.WITH_PASSWORD, withPassword);
        return Robolectric.buildActivity(LoginForm.class, intent).setup().get();
    }

    private static void assertValues(Dataset dataset, LoginForm form, String username, String password) {
        assertNotNull(dataset);
        List<AutofillId> ids = dataset.getFieldIds();
        // Values are matched by autofill id, not by their position in the dataset.
        assertEquals(username, dataset.getFieldValues().get(ids.indexOf(form.username.getAutofillId())).getTextValue());
        assertEquals(password, dataset.getFieldValues().get(ids.indexOf(form.password.getAutofillId())).getTextValue());
    }

    /** A login screen: a username field, a password field and, for a web page, its domain. */
    public static class LoginForm extends Activity {
        static final String WEB_DOMAIN = "webDomain";
        static final String WITH_PASSWORD = "withPassword";

        EditText username;
        EditText password;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String webDomain = getIntent().getStringExtra(WEB_DOMAIN);
            LinearLayout root = new LinearLayout(this);
            if (webDomain != null) {
                // A plain View that adds the web domain to the structure it reports; marking it
                // important for autofill keeps it in that structure.
                View page = new View(this) {
                    @Override
                    public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                        super.onProvideAutofillStructure(structure, flags);
                        structure.setWebDomain(webDomain);
                    }
                };
                page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                root.addView(page);
            }
            username = new EditText(this);
            username.setHint("Email");
            root.addView(username);
            // The password field is always created so its autofill id can be read. It is added to
            // the layout, with its label and password input type, only when WITH_PASSWORD is true,
            // which is also the default.
            password = new EditText(this);
            if (getIntent().getBooleanExtra(WITH_PASSWORD, true)) {
                TextView label = new TextView(this);
                label.setText("Password");
                root.addView(label);
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                root.addView(password);
            }
            setContentView(root);
        }
    }

    /**
     * Records the service's reply; onFailure sets answered but leaves response null.
     */
    private static final class FillAnswer implements IFillCallback {
        boolean answered;
        FillResponse response;

        @Override
        public void onCancellable(ICancellationSignal cancellation) {
        }

        @Override
        public void onSuccess(FillResponse fillResponse) {
            answered = true;
            response = fillResponse;
        }

        @Override
        public void onFailure(int requestId, CharSequence message) {
            answered = true;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
