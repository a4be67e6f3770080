/*
 * Drives LoginActivity through Robolectric against the API server that the StandIn rule starts
 * fresh for each test. signIn fills the email and password fields and presses the login button.
 * Because the login request does real HTTP, each test polls with StandIn.waitFor, which keeps
 * running the main looper until the expected activity, toast or dialog appears. The assertions
 * then read the shared AppConfig fields and the preferences behind DisplayHelper, so they rely on
 * the rule resetting AppConfig before every test.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.DisplayHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The rule's before() gives each test a new server and clears AppConfig's login, user, query
     * and lists; after() closes that server and any canned one.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void goodCredentialsSignInAndAreKeptForAutoLogin() throws Exception {
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo@example.com", "secret1");
        // A one-element array lets the polling lambda keep the intent it found, since a lambda can
        // only capture effectively final locals.
        final Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Success is checked in three places: Main starts, AppConfig holds the user the server
        // returned, and DisplayHelper has stored the credentials with auto-login on.
        assertTrue(AppConfig.isLogged);
        assertEquals("Demo User", AppConfig.currentUser.getName());
        assertEquals("123", AppConfig.currentUser.getPhone());
        DisplayHelper session = new DisplayHelper(app);
        assertEquals("demo@example.com", session.getEmail());
        assertEquals("secret1", session.getPassword());
        assertEquals("normal", session.getLoginType());
        assertTrue(session.getIsAutoLogin());
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, " ", "secret1");
        // The error is read at once, without waiting, so it must be set on the email field
        // synchronously during the click.
        assertEquals(app.getString(R.string.enter_email), String.valueOf(((EditText) login.findViewById(R.id.et_login_email)).getError()));

        signIn(login, "demo@example.com", "wrong");
        // The refusal arrives later as a toast; nothing may be stored and no activity started.
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Email or password is incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.isLogged);
        assertFalse(new DisplayHelper(app).getIsAutoLogin());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedAccessShowsTheServersMessage() throws Exception {
        // answerAll repoints AppConfig.serverUrl at a server that replies to every request with
        // this body: success "-1" and a MSG text.
        standIn.answerAll("{\"HD_WALLPAPER\":[{\"success\":\"-1\",\"MSG\":\"Account blocked\"}]}");
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo@example.com", "secret1");
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title comes from a string resource, while the message is the MSG text from the
        // reply.
        assertEquals(app.getString(R.string.error_unauth_access), text(dialog.findViewById(R.id.alertTitle)));
        assertEquals("Account blocked", text(dialog.findViewById(android.R.id.message)));
        assertFalse(AppConfig.isLogged);
    }

    @Test
    public void openedFromInsideTheAppItOnlyFinishes() throws Exception {
        Intent fromApp = new Intent(app, LoginActivity.class).putExtra("from", "app");
        // With extra "from" set to "app", skip closes the login screen and starts no other
        // activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, fromApp).setup().get();
        login.findViewById(R.id.tv_login_skip).performClick();
        assertTrue(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.et_login_email)).setText(email);
        ((TextView) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }
}
