/*
 * Exercises GIFsDetailsActivity against the server behind the StandIn rule. open loads the first
 * page of get_latest_gif through WallpaperListTask into the shared AppConfig.gifList, then starts
 * the activity at a position in that list. Tests drive favourite, rating, report, tag, save,
 * set-as-wallpaper and share, and check both the screen and what the server recorded. Call
 * saveInto before any save-based action: it grants storage permission and registers the stream
 * that captures the bytes written to MediaStore image 1.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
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
import com.prisanex.utils.DisplayHelper;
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

import app.remote.interfaces.WallpaperFetchListener;
import app.remote.items.WallpaperItem;
import app.remote.tasks.WallpaperListTask;

@RunWith(RobolectricTestRunner.class)
public class GIFsDetailsActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void favouriteTogglesOnServerAndScreen() throws Exception {
        StandIn.signIn();
        Activity screen = open(0);
        LikeButton fav = screen.findViewById(R.id.button_wall_fav);
        fav.performClick();
        StandIn.waitFor(() -> "Added to favourite".equals(ShadowToast.getTextOfLatestToast()));
        // The server's favourite GIF list now holds only GIF 12, the first latest GIF shown at pos
        // 0.
        assertEquals("[12]", serverFavourites().toString());
        // Coming back to the GIF shows the stored favourite.
        ViewPager pager = screen.findViewById(R.id.vp_wall_details);
        // Paging to GIF 1 and back re-binds the button: unliked for the other GIF, liked again for
        // this one, so the state follows each GIF.
        pager.setCurrentItem(1);
        assertFalse(fav.isLiked());
        pager.setCurrentItem(0);
        assertTrue(fav.isLiked());
        fav.performClick();
        StandIn.waitFor(() -> "Removed from favourite".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", serverFavourites().toString());
    }

    @Test
    public void ratingIsSentAndASecondOneRefused() throws Exception {
        StandIn.signIn();
        // A fixed ANDROID_ID keeps the device identity the same for both rating attempts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // GIF 12 holds ratings of 5, 2 and 3.
        Activity screen = open(0);
        rate(screen, 5);
        StandIn.waitFor(() -> "Thanks for rating".equals(snackbar(screen)));
        // With 5 added to the existing 5, 2 and 3, the average is 15 / 4 = 3.75, checked within
        // 0.25.
        assertEquals(3.75f, ((RatingBar) screen.findViewById(R.id.rating_wall_details)).getRating(), 0.25f);
        // The dialog opened again shows the stars given.
        screen.findViewById(R.id.ll_rate).performClick();
        assertEquals(5f, ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_add)).getRating(), 0f);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_rate_close).performClick();
        // The second rating of 2 is refused, so the average stays 3.75 rather than (15 + 2) / 5 =
        // 3.4.
        rate(screen, 2);
        StandIn.waitFor(() -> "You have already rated".equals(snackbar(screen)));
        assertEquals(3.75f, ((RatingBar) screen.findViewById(R.id.rating_wall_details)).getRating(), 0.25f);
    }

    @Test
    public void reportIsSentOnlyWithAMessage() throws Exception {
        StandIn.signIn();
        Activity screen = open(0);
        ((ViewPager) screen.findViewById(R.id.vp_wall_details)).setCurrentItem(1);
        screen.findViewById(R.id.fav_report).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Submitting with an empty message only shows the enter_report toast; the dialog stays
        // open for the text.
        dialog.findViewById(R.id.button_report_submit).performClick();
        assertEquals(screen.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_report)).setText("Flickers");
        dialog.findViewById(R.id.button_report_submit).performClick();
        StandIn.waitFor(() -> "Report submitted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        // The GIF on screen is the one reported.
        assertEquals(AppConfig.gifList.get(1).getId(), standIn.server.reports.get(0).getString("post_id"));
    }

    @Test
    public void aTagOpensTheGifSearchForIt() throws Exception {
        Activity screen = open(0);
        // Tapping the tag at index 1 sets AppConfig.searchQuery to its text and starts
        // SearchGIFActivity.
        StandIn.tap(screen.findViewById(R.id.rv_tags), 1);
        assertEquals(SearchGIFActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("space", AppConfig.searchQuery);
    }

    @Test
    public void saveWritesTheGifAndCountsTheDownload() throws Exception {
        Activity screen = open(0);
        ByteArrayOutputStream written = saveInto(screen);
        screen.findViewById(R.id.ll_download).performClick();
        StandIn.waitFor(() -> screen.getString(R.string.gif_saved).equals(snackbar(screen)));
        // The bytes saved must match gif_wave.gif from the test resources, byte for byte.
        assertArrayEquals(IOUtils.toByteArray(getClass().getResourceAsStream("/images/gif_wave.gif")), written.toByteArray());
        TextView downloads = screen.findViewById(R.id.tv_wall_details_downloads);
        // The download count is refreshed asynchronously after the save, so the test polls until
        // it reads 30.
        StandIn.waitFor(() -> downloads.getText().toString().equals("30"));
    }

    @Test
    public void setAsWallpaperHandsTheSavedGifToTheLiveWallpaper() throws Exception {
        Activity screen = open(0);
        saveInto(screen);
        screen.findViewById(R.id.ll_setas).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled for; the first activity
        // started is the live-wallpaper picker.
        StandIn.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, next[0].getAction());
        assertEquals(new ComponentName(screen, SetGIFAsWallpaperService.class),
                next[0].getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // DisplayHelper keeps the saved GIF's content URI, which is image row 1 that saveInto
        // captured.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", new DisplayHelper(screen).getGifUri());
    }

    @Test
    public void shareSendsTheSavedGifsContentUri() throws Exception {
        Activity screen = open(0);
        saveInto(screen);
        screen.findViewById(R.id.ll_share).performClick();
        Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The started intent is a chooser holding the real share intent in EXTRA_INTENT; that
        // intent's EXTRA_STREAM is the saved image's URI.
        Intent share = next[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** Fills AppConfig.gifList with the server's first page of latest GIFs and opens it at pos. */
    private static Activity open(int pos) throws Exception {
        // The listener adds the task's items when it reports; waitFor polls until at least one has
        // arrived.
        ArrayList<WallpaperItem> latest = new ArrayList<>();
        new WallpaperListTask(new WallpaperFetchListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onWallpapersLoaded(String result, String status, String message, ArrayList<WallpaperItem> items, int total) {
                latest.addAll(items);
            }
        }, new AppHelper(RuntimeEnvironment.getApplication()).getApiRequest("get_latest_gif", 1, "", "", "", "", "", "", "", "", "", "", "", "")).execute();
        StandIn.waitFor(() -> !latest.isEmpty());
        // gifList is shared static state, cleared first so items left by an earlier test cannot
        // shift positions.
        AppConfig.gifList.clear();
        AppConfig.gifList.addAll(latest);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GIFsDetailsActivity.class).putExtra("pos", pos);
        return Robolectric.buildActivity(GIFsDetailsActivity.class, intent).setup().get();
    }

    /** Grants storage access and catches the bytes written to the first image the content resolver stores. */
    private static ByteArrayOutputStream saveInto(Activity screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric's content resolver hands this stream to whoever opens an output stream on
        // EXTERNAL_CONTENT_URI/1, the row the first saved image lands in.
        shadowOf(screen.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        return written;
    }

    /**
     * Opens the rating dialog from ll_rate, sets the stars and submits; the answer appears as a
     * snackbar, which snackbar reads.
     */
    private static void rate(Activity screen, float stars) {
        screen.findViewById(R.id.ll_rate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_add)).setRating(stars);
        dialog.findViewById(R.id.button_submit_rating).performClick();
    }

    private static String snackbar(Activity screen) {
        TextView text = screen.findViewById(R.id.snackbar_text);
        // Null until a snackbar is on screen, so waitFor conditions can compare with equals
        // without failing.
        return text == null ? null : text.getText().toString();
    }

    /** The ids the server lists for the signed-in user's favourite GIFs. */
    private static ArrayList<String> serverFavourites() throws Exception {
        // Posts get_favorite_post for the gif type directly, then reads each id from the
        // HD_WALLPAPER array of the JSON reply.
        JSONArray reply = new JSONObject(HttpUtil.postRequest(AppConfig.serverUrl, new AppHelper(RuntimeEnvironment.getApplication())
                .getApiRequest("get_favorite_post", 1, "", "", "", "", "", "", "", "", "", "", "1", "gif"))).getJSONArray("HD_WALLPAPER");
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < reply.length(); i++) ids.add(reply.getJSONObject(i).getString("id"));
        return ids;
    }
}
