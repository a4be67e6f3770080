/*
 * Checks the forgot-password screen: send builds a fresh ForgotPasswordActivity, types the email
 * and presses send; one test waits for the server's toast, the other checks that a blank email is
 * refused before any request.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void knownEmailShowsTheServersMessage() throws Exception {
        send("demo@example.com");
        // The reply arrives asynchronously, so the test polls until a toast exists before reading
        // its text.
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Password sent to your email", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyEmailIsRefusedWithoutARequest() {
        // Two spaces count as an empty email.
        send("  ");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        // No dialog was shown at all, so the blank email never started a request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void send(String email) {
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.et_forgot_email)).setText(email);
        screen.findViewById(R.id.button_forgot_send).performClick();
    }
}
