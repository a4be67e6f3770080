/*
 * Starts AboutActivity twice under Robolectric and checks that it shows the same app details both
 * times. The first run waits for the details from the server; the second blanks AppConfig.appInfo,
 * goes offline through StandIn.goOffline and starts a new activity, which has to show the same
 * details from a stored copy. assertShowsDetails checks the text fields, the visibility of the
 * email and contact rows, and the HTML handed to the WebView.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prisanex.utils.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.remote.items.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void showsDetailsFromTheServerAndOfflineFromTheStoredCopy() throws Exception {
        AboutActivity online = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Waits because the details arrive after setup() returns.
        StandIn.waitFor(() -> text(online, R.id.textView_about_appname).equals("Wallpapers Demo"));
        assertShowsDetails(online);

        // Blanking the in-memory AppInfo means the offline values cannot come from AppConfig.
        AppConfig.appInfo = new AppInfo("", "", "", "", "", "", "", "", "", "");
        StandIn.goOffline();
        assertShowsDetails(Robolectric.buildActivity(AboutActivity.class).setup().get());
    }

    private static void assertShowsDetails(Activity about) {
        assertEquals("Wallpapers Demo", text(about, R.id.textView_about_appname));
        assertEquals("1.0", text(about, R.id.textView_about_appversion));
        assertEquals("contact@example.com", text(about, R.id.textView_about_email));
        // The email row is expected to be visible when an email is present.
        assertEquals(View.VISIBLE, about.findViewById(R.id.ll_email).getVisibility());
        assertEquals("+1 555 0100", text(about, R.id.textView_about_contact));
        assertEquals(View.VISIBLE, about.findViewById(R.id.ll_contact).getVisibility());
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, and its data is
        // the about page's HTML.
        String page = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("HD and animated GIF wallpapers"));
    }

    private static String text(Activity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
