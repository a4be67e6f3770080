/*
 * Exercises RegisterActivity against the StandIn server: register() builds a fresh screen, fills
 * the five fields, presses the register button and returns the screen for checking. Local
 * validation errors show synchronously on the offending field, while server replies arrive later
 * and are awaited with StandIn.waitFor. The success test then proves the account exists by sending
 * a login request straight to AppConfig.serverUrl through HttpUtil and AppHelper, bypassing every
 * screen.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.HttpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newAccountIsCreatedAndLoginOpens() throws Exception {
        RegisterActivity screen = register("New User", "new@example.com", "pass1", "pass1", "555");
        final Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // After success the screen shows a toast, opens LoginActivity and finishes itself.
        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The request is built by AppHelper.getApiRequest with the "user_login" action, type
        // "normal" and the new email and password; the raw reply, passed as the failure message,
        // must contain the registered name.
        String reply = HttpUtil.postRequest(AppConfig.serverUrl, new AppHelper(app).getApiRequest("user_login", 0, "", "normal",
                "", "", "", "", "", "new@example.com", "pass1", "", "", ""));
        assertTrue(reply, reply.contains("\"name\":\"New User\""));
    }

    @Test
    public void eachKindOfBadInputIsRefusedOnItsField() throws Exception {
        // Each row holds name, email, password, confirmation and the expected error; fields holds,
        // at the same index, the field that must show it. For example the second row's email
        // "new.example.com" has no @ and must be refused on et_regis_email, and the third pair
        // ends in a space, giving pass_end_space on the password.
        String[][] cases = {
                {" ", "new@example.com", "pass1", "pass1", app.getString(R.string.enter_name)},
                {"New User", "new.example.com", "pass1", "pass1", app.getString(R.string.error_invalid_email)},
                {"New User", "new@example.com", "pass1 ", "pass1 ", app.getString(R.string.pass_end_space)},
                {"New User", "new@example.com", "pass1", "pass2", app.getString(R.string.pass_nomatch)},
        };
        int[] fields = {R.id.et_regis_name, R.id.et_regis_email, R.id.et_regis_password, R.id.et_regis_cpassword};
        // Each case builds its own screen, so an error from an earlier case cannot carry over.
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            RegisterActivity screen = register(c[0], c[1], c[2], c[3], "555");
            assertEquals(c[4], String.valueOf(((TextView) screen.findViewById(fields[i])).getError()));
        }
        // None of the four cases may have shown a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void takenEmailShowsTheServersMessageOnTheEmailField() throws Exception {
        RegisterActivity screen = register("Other", "demo@example.com", "pass1", "pass1", "555");
        TextView email = screen.findViewById(R.id.et_regis_email);
        StandIn.waitFor(() -> email.getError() != null);
        assertEquals("Email address already used", email.getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedAccessShowsTheServersMessage() throws Exception {
        // Every request gets a refusal with success "-1", so the screen must show this MSG under
        // the unauthorised-access title.
        standIn.answerAll("{\"HD_WALLPAPER\":[{\"success\":\"-1\",\"MSG\":\"Sign-ups closed\"}]}");
        register("New User", "new@example.com", "pass1", "pass1", "555");
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_unauth_access), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Sign-ups closed", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The phone is always "555" in these tests; validation and any request start from the final
     * click.
     */
    private static RegisterActivity register(String name, String email, String password, String confirm, String phone) {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.et_regis_name)).setText(name);
        ((TextView) screen.findViewById(R.id.et_regis_email)).setText(email);
        ((TextView) screen.findViewById(R.id.et_regis_password)).setText(password);
        ((TextView) screen.findViewById(R.id.et_regis_cpassword)).setText(confirm);
        ((TextView) screen.findViewById(R.id.et_regis_phone)).setText(phone);
        screen.findViewById(R.id.button_register).performClick();
        return screen;
    }
}
