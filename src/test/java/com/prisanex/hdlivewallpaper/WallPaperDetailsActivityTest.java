/*
 * Robolectric tests drive WallPaperDetailsActivity through its favourite, rating, save, report,
 * view-count and paging actions, then check both the screen and what the server or local cache
 * reports afterwards. Each test first calls open, which fetches the first page of get_latest
 * through WallpaperListTask2, copies it into the static AppConfig.detailWallpapers list and builds
 * the activity at a chosen pos. Which wallpaper a test acts on therefore depends on that shared
 * list and the index it passes. StandIn.signIn is called only in tests whose action needs a user.
 * Asynchronous results are awaited with StandIn.waitFor on a toast, a snackbar or a view's text
 * before any assertion is made.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.like.LikeButton;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.HttpUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.items.Wallpaper;
import app.remote.tasks.WallpaperListTask2;

@RunWith(RobolectricTestRunner.class)
public class WallPaperDetailsActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Signs in and clicks the heart twice on the wallpaper at index 1 (id 23). The first click
     * must add 23 to both the server's favourite list and the local favourite section; the second
     * must empty the server list again.
     */
    @Test
    public void favouriteTogglesOnServerAndScreen() throws Exception {
        StandIn.signIn();
        Activity screen = open(1, new Intent());
        LikeButton fav = screen.findViewById(R.id.button_wall_fav);
        fav.performClick();
        // The toast marks the end of the favourite request, so asserting before it would race the
        // call.
        StandIn.waitFor(() -> "Added to favourite".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fav.isLiked());
        assertEquals("[23]", serverFavourites().toString());
        // AppInitializer reads the on-device cache, so this checks that the favourite was also
        // stored locally, not only sent to the server.
        assertEquals("23", new AppInitializer(screen).getWallpapers("favourite", "", "", "").get(0).getId());
        fav.performClick();
        StandIn.waitFor(() -> "Removed from favourite".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(fav.isLiked());
        assertEquals("[]", serverFavourites().toString());
    }

    /**
     * Without signIn there is no user, so the click must leave the heart unliked and start
     * LoginActivity instead; getNextStartedActivity yields the intent that the activity fired.
     */
    @Test
    public void guestFavouriteOpensLogin() throws Exception {
        Activity screen = open(0, new Intent());
        LikeButton fav = screen.findViewById(R.id.button_wall_fav);
        fav.performClick();
        assertFalse(fav.isLiked());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Rates 4 stars, then opens a second activity on the same wallpaper. The server must refuse a
     * 1-star resubmission from the same device, and the detail bar must keep showing 4.
     */
    @Test
    public void ratingIsSentAndASecondOneRefused() throws Exception {
        StandIn.signIn();
        // Both activities read this fixed ANDROID_ID, so the second rating comes from the same
        // device as the first.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Activity screen = open(0, new Intent());
        Dialog dialog = rate(screen, 4);
        StandIn.waitFor(() -> "Thanks for rating".equals(snackbar(screen)));
        assertFalse(dialog.isShowing());
        // The detail screen's bar shows the submitted 4 as soon as the thanks snackbar appears.
        assertEquals(4f, ((RatingBar) screen.findViewById(R.id.rating_wall_details)).getRating(), 0f);

        // A fresh list knows nothing of the rating: the dialog asks the server what this device gave.
        Activity again = open(0, new Intent());
        again.findViewById(R.id.ll_rate).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        TextView title = second.findViewById(R.id.tv_rate_dialog);
        // The dialog title switching to thanks_for_rating shows that the lookup has answered; only
        // then does the preset of 4 stars mean anything.
        StandIn.waitFor(() -> title.getText().toString().equals(again.getString(R.string.thanks_for_rating)));
        assertEquals(4f, ((RatingBar) second.findViewById(R.id.rating_add)).getRating(), 0f);
        ((RatingBar) second.findViewById(R.id.rating_add)).setRating(1);
        second.findViewById(R.id.button_submit_rating).performClick();
        // The refusal snackbar, together with a detail bar still at 4, shows that the 1-star
        // attempt changed nothing.
        StandIn.waitFor(() -> "You have already rated".equals(snackbar(again)));
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.rating_wall_details)).getRating(), 0f);
    }

    /**
     * Clicking download must write the shown image through MediaStore and then raise the downloads
     * counter on screen.
     */
    @Test
    public void saveWritesTheImageAndCountsTheDownload() throws Exception {
        Activity screen = open(0, new Intent());
        // Index 0 is the opened wallpaper; the last path segment of its image URL names the test
        // resource whose bytes must be written.
        Wallpaper shown = AppConfig.detailWallpapers.get(0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stand-in content resolver numbers its inserts from 1.
        shadowOf(screen.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        // The output stream registered above captures whatever the save writes to the first
        // inserted image URI.
        screen.findViewById(R.id.ll_download).performClick();
        StandIn.waitFor(() -> screen.getString(R.string.wallpaper_saved).equals(snackbar(screen)));
        String name = Uri.parse(shown.getImage()).getLastPathSegment();
        // The comparison is byte for byte: the saved data must equal /images/<name> from the test
        // resources.
        assertArrayEquals(IOUtils.toByteArray(getClass().getResourceAsStream("/images/" + name)), written.toByteArray());
        TextView downloads = screen.findViewById(R.id.tv_wall_details_downloads);
        // The downloads text reaches 3 once the server has counted this download.
        StandIn.waitFor(() -> downloads.getText().toString().equals("3"));
    }

    /**
     * A submit with an empty message only shows the enter_report toast and leaves the dialog open.
     * Once text is entered, the report is sent, the success toast appears and the dialog closes.
     */
    @Test
    public void reportIsSentOnlyWithAMessage() throws Exception {
        StandIn.signIn();
        Activity screen = open(0, new Intent());
        screen.findViewById(R.id.fav_report).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_report_submit).performClick();
        // The first click must stop at this prompt; the later wait on "Report submitted" relies on
        // no report having been sent yet.
        assertEquals(screen.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_report)).setText("Broken image");
        dialog.findViewById(R.id.button_report_submit).performClick();
        StandIn.waitFor(() -> "Report submitted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
    }

    /**
     * Opening at index 2 shows wallpaper 22: its view count reads 44 and it becomes the only
     * recent id. Paging to index 3 then puts 21 in front.
     */
    @Test
    public void showingAWallpaperCountsAViewAndRecordsItAsRecent() throws Exception {
        Activity screen = open(2, new Intent());
        TextView views = screen.findViewById(R.id.tv_wall_details_views);
        TextView resolution = screen.findViewById(R.id.tv_details_resolution);
        // A filled resolution text is the sign that the wallpaper's details have loaded, so the
        // count and recent entry can be checked.
        StandIn.waitFor(() -> !resolution.getText().toString().isEmpty());
        assertEquals("44", views.getText().toString());
        AppInitializer cache = new AppInitializer(screen);
        assertEquals("22", cache.getRecentIds("", ""));
        ((ViewPager) screen.findViewById(R.id.vp_wall_details)).setCurrentItem(3);
        // getRecentIds lists the most recent first, so 21 (index 3) comes before 22.
        assertEquals("21,22", cache.getRecentIds("", ""));
    }

    /**
     * Opening at index 9, the last of the ten first-page items, with pos_type 0 and page 2 makes
     * the activity fetch the next page and grow the list to 20. Moving to index 19 fetches again,
     * but only 4 more arrive, giving 24.
     */
    @Test
    public void theLastWallpaperLoadsTheOpeningListsNextPage() throws Exception {
        Activity screen = open(9, new Intent().putExtra("pos_type", 0).putExtra("page", 2).putExtra("wallType", "").putExtra("color_ids", ""));
        StandIn.waitFor(() -> AppConfig.detailWallpapers.size() == 20);
        // Id 14 at index 10 is the first item of the fetched page, so it was appended after the
        // existing ten rather than replacing them.
        assertEquals("14", AppConfig.detailWallpapers.get(10).getId());
        ViewPager pager = screen.findViewById(R.id.vp_wall_details);
        pager.setCurrentItem(19);
        StandIn.waitFor(() -> AppConfig.detailWallpapers.size() == 24);
        // The pager's adapter must also report 24, or the appended wallpapers could not be swiped
        // to.
        assertEquals(24, pager.getAdapter().getCount());
    }

    /** Fills AppConfig.detailWallpapers with the server's first page of latest wallpapers and opens it at pos. */
    private static Activity open(int pos, Intent intent) throws Exception {
        // The list is filled from the task's callback and read by the test once waitFor sees it
        // non-empty.
        ArrayList<Wallpaper> latest = new ArrayList<>();
        // Only onResult matters here; its wallpapers are collected and the rest of the reply is
        // ignored.
        new WallpaperListTask2(new OnWallpapersLoadedListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Wallpaper> wallpapers, int total) {
                latest.addAll(wallpapers);
            }
        }, new AppHelper(RuntimeEnvironment.getApplication()).getApiRequest("get_latest", 1, "", "", "", "", "", "", "", "", "", "", "", "")).execute();
        // execute runs the request asynchronously, so the test waits until onResult has filled the
        // list.
        StandIn.waitFor(() -> !latest.isEmpty());
        // detailWallpapers is static and outlives each activity; clearing it stops an earlier
        // test's items from shifting the positions.
        AppConfig.detailWallpapers.clear();
        AppConfig.detailWallpapers.addAll(latest);
        // The caller's extras are kept and only the target class and pos are added, which lets the
        // paging test pass its own extras.
        intent.setClass(RuntimeEnvironment.getApplication(), WallPaperDetailsActivity.class).putExtra("pos", pos);
        // setup() takes the activity through create, start and resume, so its views accept clicks
        // at once.
        return Robolectric.buildActivity(WallPaperDetailsActivity.class, intent).setup().get();
    }

    /**
     * Opens the rating dialog from ll_rate, sets the stars and submits. It returns the dialog so
     * the caller can check that it closed.
     */
    private static Dialog rate(Activity screen, float stars) {
        screen.findViewById(R.id.ll_rate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_add)).setRating(stars);
        dialog.findViewById(R.id.button_submit_rating).performClick();
        return dialog;
    }

    /**
     * Returns null while no snackbar is shown, so waitFor conditions like
     * "x".equals(snackbar(...)) stay false instead of throwing.
     */
    private static String snackbar(Activity screen) {
        TextView text = screen.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The ids the server lists for the signed-in user's favourite wallpapers. */
    private static ArrayList<String> serverFavourites() throws Exception {
        // Queries the server directly with get_favorite_post for page 1, user_id 1 and post_type
        // wallpaper, bypassing the app's cache; the ids are read from the HD_WALLPAPER array.
        JSONArray reply = new JSONObject(HttpUtil.postRequest(AppConfig.serverUrl, new AppHelper(RuntimeEnvironment.getApplication())
                .getApiRequest("get_favorite_post", 1, "", "", "", "", "", "", "", "", "", "", "1", "wallpaper"))).getJSONArray("HD_WALLPAPER");
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < reply.length(); i++) ids.add(reply.getJSONObject(i).getString("id"));
        return ids;
    }
}
