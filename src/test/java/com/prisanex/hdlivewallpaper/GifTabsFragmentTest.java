/*
 * Tests the GIFs page opened from MainActivity's drawer. It is a tabs fragment whose child
 * fragments each carry a pos argument (0 latest, 1 popular, 2 rated) and hold an rv_wall grid.
 * show clicks a tab label and waits for its first page of ten plus the footer row, and grid finds
 * a tab's grid by pos. The tests then scroll, tap and check AppConfig.gifList, the footers and the
 * AppInitializer store.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppInitializer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.remote.items.WallpaperItem;

@RunWith(RobolectricTestRunner.class)
public class GifTabsFragmentTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void theFirstTabLoadsAPageOfGifs() throws Exception {
        RecyclerView grid = show(openGifs(), R.id.tv_gif_latest, 0);
        // Tapping the first GIF copies the tab's ten GIFs into AppConfig.gifList and starts
        // GIFsDetailsActivity at pos 0; the same ten were stored through AppInitializer.
        grid.getChildAt(0).findViewById(R.id.my_image_view).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GIFsDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(0, details.getIntExtra("pos", -1));
        assertEquals(10, AppConfig.gifList.size());
        assertEquals("12", AppConfig.gifList.get(0).getId());
        assertEquals(10, new AppInitializer(grid.getContext()).getGifs().size());
    }

    @Test
    public void eachTabPagesToItsOwnEndAndHidesOnlyItsOwnFooter() throws Exception {
        Fragment tabs = openGifs();
        RecyclerView latest = show(tabs, R.id.tv_gif_latest, 0);
        latest.scrollBy(0, 100000);
        // Scrolling to the end loads page two: 10 + 2 GIFs + footer = 13.
        StandIn.waitFor(() -> latest.getAdapter().getItemCount() == 13);
        RecyclerView rated = show(tabs, R.id.tv_gif_rated, 2);
        rated.scrollBy(0, 100000);
        StandIn.waitFor(() -> rated.getAdapter().getItemCount() == 13);
        // Latest's empty third page ends Latest alone.
        tabs.getView().findViewById(R.id.tv_gif_latest).performClick();
        // Scrolling up and back down fires the scroll listener again, so Latest asks for its third
        // page.
        latest.scrollBy(0, -300);
        latest.scrollBy(0, 100000);
        // Latest's empty third page hides Latest's footer, while Rated keeps its own visible.
        StandIn.waitFor(() -> StandIn.footer(latest).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, StandIn.footer(rated).getVisibility());
        // Popular, opened after Latest reached its end, still pages to 13, so one tab's end does
        // not carry over to another.
        RecyclerView popular = show(tabs, R.id.tv_gif_popular, 1);
        popular.scrollBy(0, 100000);
        StandIn.waitFor(() -> popular.getAdapter().getItemCount() == 13);
    }

    @Test
    public void offlineTheStoredGifsAreShown() throws Exception {
        AppInitializer store = new AppInitializer(RuntimeEnvironment.getApplication());
        store.addGif(new WallpaperItem("7", AppConfig.imageBaseUrl + "gif_pulse.gif", "35", "1", "4.0", "24", "snow", false));
        StandIn.goOffline();
        RecyclerView grid = grid(openGifs(), 0);
        // Offline, the grid shows the one stored GIF plus the footer row: 2 items.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.getChildAt(0).findViewById(R.id.my_image_view).performClick();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("pos", -1));
        assertEquals("7", AppConfig.gifList.get(0).getId());
    }

    @Test
    public void theRatedTabLoadsTheBestRatedWhenShown() throws Exception {
        Fragment tabs = openGifs();
        // Rated has no adapter until its tab is shown, so it loads only when selected.
        assertEquals(null, grid(tabs, 2).getAdapter());
        RecyclerView rated = show(tabs, R.id.tv_gif_rated, 2);
        rated.getChildAt(0).findViewById(R.id.my_image_view).performClick();
        assertEquals("4", AppConfig.gifList.get(0).getId());
    }

    @Test
    public void aTabWhoseFirstPageIsEmptySaysSo() throws Exception {
        Fragment tabs = openGifs();
        // From here every request gets an empty HD_WALLPAPER array, so Rated's first page is
        // empty.
        standIn.answerAll("{\"HD_WALLPAPER\":[]}");
        tabs.getView().findViewById(R.id.tv_gif_rated).performClick();
        // tv_empty_wall sits beside rv_wall, so it is looked up from the grid's parent.
        View rated = (View) grid(tabs, 2).getParent();
        StandIn.waitFor(() -> rated.findViewById(R.id.tv_empty_wall).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rated.findViewById(R.id.rv_wall).getVisibility());
    }

    /** Opens the GIFs page from the drawer. */
    private static Fragment openGifs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_gifs, 0);
        // Idling runs the drawer's fragment transaction, so frame_layout holds the GIFs fragment
        // when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Shows the tab by its label and waits for its first page: ten GIFs and the footer row. */
    private static RecyclerView show(Fragment tabs, int labelId, int pos) throws Exception {
        tabs.getView().findViewById(labelId).performClick();
        RecyclerView grid = grid(tabs, pos);
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 11);
        return grid;
    }

    /**
     * Matches child fragments by their pos argument, not by list order; throws AssertionError when
     * no tab has that pos, such as a tab not yet created.
     */
    private static RecyclerView grid(Fragment tabs, int pos) {
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (tab.getArguments().getInt("pos") == pos) return tab.getView().findViewById(R.id.rv_wall);
        }
        throw new AssertionError("no tab " + pos);
    }
}
