/*
 * Robolectric tests of the sign-in screen against the backend stub that TestSupport provides. open
 * checks that a started intent targets LoginActivity and builds the screen from it. signIn fills
 * both fields, taps the button and waits for the answer. fieldError and shownError read the field
 * errors and the error line that the assertions compare.
 */
package my.tenet;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import my.tenet.activity.ConfigActivity;
import my.tenet.activity.ForgotPasswordActivity;
import my.tenet.activity.LoginActivity;
import my.tenet.activity.MainActivity;
import my.tenet.model.WidgetList;
import my.tenet.profiles.ProfilesList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in (LoginActivity) against the backend stand-in, its errors, and the forgot-password page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The sign-in screen that the activity started (MainActivity.runForLogin), created. */
    static LoginActivity loginStartedBy(Activity parent) {
        // getNextStartedActivity takes the parent's next started intent off its queue, so call
        // this right after the parent starts the sign-in.
        return open(shadowOf(parent).getNextStartedActivity());
    }

    static LoginActivity open(Intent started) {
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** Types the login and password, taps the button and waits for the sign-in's answer. */
    static void signIn(LoginActivity login, String user, String password) throws Exception {
        // Obtains the backend stub before the request; the unreachable-backend test makes the same
        // call after stopBackend so the stub answers again.
        TestSupport.backend();
        ((TextView) login.findViewById(R.id.login)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Either outcome ends the wait: success finishes the screen, while a refusal or error
        // shows the form again.
        TestSupport.waitFor(() -> login.isFinishing()
                || login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
    }

    private static CharSequence fieldError(LoginActivity login, int field) {
        // The EditText sits two levels under its TextInputLayout, which holds the error.
        return ((TextInputLayout) login.findViewById(field).getParent().getParent()).getError();
    }

    private static String shownError(LoginActivity login) {
        TextView error = login.findViewById(R.id.mErrorText);
        // null while the error line is hidden.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void signInFromMainAddsTheAccountAndShowsItsCabinet() throws Exception {
        // With no account stored, the freshly launched main screen starts the sign-in.
        MainActivity main = StartTest.launch().get();
        LoginActivity login = loginStartedBy(main);
        signIn(login, "ivan", "secret1");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result carries the new account's LS as the LS extra.
        assertEquals("100200", shadowOf(login).getResultIntent().getStringExtra("LS"));
        ProfilesList profiles = ProfilesList.get();
        assertEquals(1, profiles.size());
        ProfileDrawerItemHash account = (ProfileDrawerItemHash) profiles.getCurrent();
        // Name, LS and hash all come from the stub's answer for ivan.
        assertEquals("Ivan Petrenko", account.getName().toString());
        assertEquals("100200", account.getEmail().toString());
        assertEquals(TestSupport.backend().hashOf("100200"), account.getHash().toString());
        // The new account is active in the drawer header, and its cabinet URL is loaded.
        assertEquals(account, main.getAccountHeader().getActiveProfile());
        assertEquals(App.makeUrl(R.string.url_site_dev), shadowOf(main.getFragmentView().getWebView()).getLastLoadedUrl());
        assertEquals("100200", MainActivity.mLS);
    }

    @Test
    public void signInFromWidgetConfigStoresTheAccountAndBindsTheWidget() throws Exception {
        // A widget is created first, so the configuration screen has an id to bind.
        int widget = shadowOf(AppWidgetManager.getInstance(App.get()))
                .createWidget(MyWidgetProvider.class, R.layout.widget_layoutsimple);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, configure).setup().get();
        // The configuration screen asks for a sign-in right away.
        Intent started = shadowOf(config).getNextStartedActivity();
        LoginActivity login = open(started);
        signIn(login, "olena", "secret2");

        assertEquals(1, ProfilesList.get().size());
        assertEquals("100300", ProfilesList.get().getCurrent().getEmail().toString());
        // Robolectric does not deliver activity results on its own, so the login result is handed
        // back here; only then is the widget bound to the LS.
        shadowOf(config).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("100300", WidgetList.get().getWidgetById(widget).getLs());
    }

    @Test
    public void emptyFieldsAreMarkedRequired() {
        LoginActivity login = loginScreen();
        String required = login.getString(R.string.error_field_required);
        // With both fields empty, the login field is marked required.
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(required, String.valueOf(fieldError(login, R.id.login)));
        ((TextView) login.findViewById(R.id.login)).setText("ivan");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Once the login is filled, its error clears and the password is marked instead.
        assertNull(fieldError(login, R.id.login));
        assertEquals(required, String.valueOf(fieldError(login, R.id.password)));
        assertTrue(ProfilesList.get().isEmpty());
    }

    @Test
    public void refusedSignInsShowWhy() throws Exception {
        LoginActivity login = loginScreen();
        // A wrong password and an admin login are each refused with their own message, no account
        // is stored and the screen stays open.
        signIn(login, "ivan", "wrong");
        assertEquals(login.getString(R.string.error_incorrect_password), shownError(login));
        signIn(login, "admin", "secret3");
        assertEquals(login.getString(R.string.error_no_admin_login), shownError(login));
        assertTrue(ProfilesList.get().isEmpty());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void unreachableBackendShowsLoadingOrNoInternet() throws Exception {
        LoginActivity login = loginScreen();
        TestSupport.stopBackend();
        try {
            // the stand-in's port now refuses connections, while the device is online
            ((TextView) login.findViewById(R.id.login)).setText("ivan");
            ((TextView) login.findViewById(R.id.password)).setText("secret1");
            login.findViewById(R.id.email_sign_in_button).performClick();
            TestSupport.waitFor(() -> shownError(login) != null);
            // A refused connection while online reads as a loading error.
            assertEquals(login.getString(R.string.error_loading), shownError(login));

            ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(App.CONNECTIVITY_SERVICE);
            // With no active network, the retry reads as no internet instead.
            shadowOf(cm).setActiveNetworkInfo(null);
            login.findViewById(R.id.email_sign_in_button).performClick();
            // Waits for that exact text, because the loading error is already showing.
            TestSupport.waitFor(() -> login.getString(R.string.err_no_internet).equals(shownError(login)));
        } finally {
            // Brings the stub back even when an assertion fails, so later tests have it.
            TestSupport.backend();
        }
        assertTrue(ProfilesList.get().isEmpty());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.forgot_password).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        ForgotPasswordActivity page = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        String url = App.str(R.string.url_forgot_password);
        // The reset page's WebView loads url_forgot_password.
        assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        TestSupport.backend();
        // Fetching that URL over HTTP while the stub runs must return a page containing the reset
        // text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("reset your password"));
        }
    }
}
