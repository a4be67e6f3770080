/*
 * Checks SearchWallActivity, which searches with AppConfig.searchQuery, fills a grid and opens
 * WallPaperDetailsActivity with the tapped row's position. A submitted query with no results hides
 * the grid and shows the empty view. A colour chosen from the colour list and applied with the go
 * button narrows the current results and stays in force for later searches.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.utils.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.remote.items.ColorTag;

@RunWith(RobolectricTestRunner.class)
public class SearchWallActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void aQueryShowsItsWallpapersAndNoneShowsTheEmptyView() throws Exception {
        AppConfig.searchQuery = "space";
        Activity screen = Robolectric.buildActivity(SearchWallActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.rv_wall_by_cat);
        View empty = screen.findViewById(R.id.tv_empty_wallcat);
        // The wall type kept in settings (Portrait) narrows the search: two of the Space wallpapers.
        StandIn.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
        assertEquals("Space", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_home_cat)).getText().toString());
        grid.getChildAt(1).findViewById(R.id.iv_home_latest).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WallPaperDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("pos", -1));
        // Only the position travels in the intent; the wallpaper is looked up in
        // AppConfig.detailWallpapers, where index 1 has id "4".
        assertEquals("4", AppConfig.detailWallpapers.get(1).getId());

        search(screen, "nothing like it");
        StandIn.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void aChosenColourNarrowsThisAndLaterSearches() throws Exception {
        // The colour list is filled before the screen is built; Red, added first, sits at position
        // 0.
        AppConfig.colorList.add(new ColorTag("1", "Red", "#E53935"));
        AppConfig.colorList.add(new ColorTag("2", "Blue", "#1E88E5"));
        AppConfig.searchQuery = "e";
        Activity screen = Robolectric.buildActivity(SearchWallActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.rv_wall_by_cat);
        // Eight Portrait wallpapers and the footer.
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 9);
        // tap sends ACTION_DOWN and ACTION_UP at the centre of row 0, Red, then idles the main
        // looper so the choice is handled.
        StandIn.tap(screen.findViewById(R.id.rv_wall_colors), 0);
        screen.findViewById(R.id.button_colors_go).performClick();
        // With Red applied, four wallpapers plus the footer remain.
        StandIn.waitFor(() -> grid.getAdapter().getItemCount() == 5);
        // The City ones are all blue.
        search(screen, "city");
        StandIn.waitFor(() -> screen.findViewById(R.id.tv_empty_wallcat).getVisibility() == View.VISIBLE);
    }

    /**
     * The second argument of setQuery, true, submits the query as a user pressing search would.
     */
    private static void search(Activity screen, String query) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar_wall_by_cat);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
    }
}
