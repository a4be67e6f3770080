/*
 * Drives SplashActivity through its launch paths: first run, a later run as guest or with a stored
 * login, no network, refused access, and a launch carrying a category. The stored DisplayHelper
 * flags (first run, auto-login, login details) are set before each launch to choose the path.
 * StandIn.goOffline clears the active network so the connectivity check fails. Each outcome is
 * read from the next started activity, from AppConfig or from a dialog, with nextScreen polling
 * through StandIn.waitFor because the app-details and login requests run over real HTTP.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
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

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchLoadsAppDetailsAndOpensLogin() throws Exception {
        // Forced false so that its becoming true shows the loaded app details were applied.
        AppConfig.isGifEnabled = false;
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Nothing sets the first-run flag here, so its default leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertEquals(true, AppConfig.isGifEnabled);
        assertFalse(AppConfig.appInfo.getAppName().isEmpty());
    }

    @Test
    public void laterLaunchOpensMain() throws Exception {
        // With first run cleared and no auto-login, the splash opens Main as a guest.
        new DisplayHelper(app).setIsFirst(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertFalse(AppConfig.isLogged);
    }

    @Test
    public void laterLaunchSignsInWithTheStoredLogin() throws Exception {
        DisplayHelper session = new DisplayHelper(app);
        session.setIsFirst(false);
        session.setIsAutoLogin(true);
        // Type "normal", an empty second value, and the email and password the server accepts;
        // with auto-login on, the splash signs in before Main opens.
        session.setLoginDetails("normal", "", "demo@example.com", "secret1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(AppConfig.isLogged);
        assertEquals("1", AppConfig.currentUser.getId());
        assertEquals("demo@example.com", AppConfig.currentUser.getEmail());

        // A refused stored login still goes on to Main, as a guest.
        AppConfig.isLogged = false;
        // A changed password makes the server refuse the stored login.
        session.setLoginDetails("normal", "", "demo@example.com", "changed");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertFalse(AppConfig.isLogged);

        // So does a stored login with no network.
        StandIn.goOffline();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertFalse(AppConfig.isLogged);
    }

    @Test
    public void noNetworkShowsErrorDialogWhoseTryAgainLoadsOnceOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before Try again, letting the retry load.
        NetworkInfo online = cm.getActiveNetworkInfo();
        StandIn.goOffline();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // No waiting: the offline dialog is already showing when setup returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.internet_not_connected), title(dialog));
        Button tryAgain = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.try_again), tryAgain.getText().toString());

        // Restoring the network before the click is what lets Try again reach the next screen.
        shadowOf(cm).setActiveNetworkInfo(online);
        tryAgain.performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void refusedAccessShowsTheServersMessageWithOnlyExit() throws Exception {
        // Every request returns success "-1" with a MSG, so the splash must show that message and
        // allow only exit.
        standIn.answerAll("{\"HD_WALLPAPER\":[{\"success\":\"-1\",\"MSG\":\"Access blocked\"}]}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_unauth_access), title(dialog));
        assertEquals("Access blocked", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button exists but is hidden; the positive one finishes the splash.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(splash::isFinishing);
    }

    @Test
    public void aLaunchWithACategoryOpensItsWallpapersAndBackLeadsToMain() throws Exception {
        new DisplayHelper(app).setIsFirst(false);
        // Extras cid and cname name a category; the intent the splash starts is used here to build
        // the category screen, so its title and rows prove they were passed on.
        Intent launch = new Intent(app, SplashActivity.class).putExtra("cid", "4").putExtra("cname", "Space");
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        WallpaperByCatActivity category = Robolectric.buildActivity(WallpaperByCatActivity.class, next[0]).setup().get();
        assertEquals("Space", category.getSupportActionBar().getTitle());
        // assertShows waits until the laid-out rows' tv_home_cat texts are exactly these two, top
        // to bottom.
        StandIn.assertShows(category.findViewById(R.id.rv_wall), R.id.tv_home_cat, "Space", "Space");

        // Back from a category reached this way starts Main and finishes the category screen.
        category.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(category.isFinishing());
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** The class name of the next activity the app starts. */
    private String nextScreen() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch
        // in turn.
        final Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }
}
