/*
 * Runs MainActivity's category grid under Robolectric. The first test loads the four categories,
 * narrows them with a search query, taps a result and checks that the opened category's fragment
 * lists only that category's wallpapers. The second loads the grid online, goes offline, and
 * checks that a new MainActivity still shows the same four categories.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void theGridLoadsASearchNarrowsItAndATapOpensThatCategory() throws Exception {
        MainActivity main = StandIn.startMain();
        // Opens the categories screen from the bottom navigation.
        main.findViewById(R.id.nav_bottom_cat).performClick();
        RecyclerView grid = main.findViewById(R.id.rv_cat);
        StandIn.assertShows(grid, R.id.tv_cat_name, "Nature", "City", "Abstract", "Space");

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("AC", false);
        StandIn.assertShows(grid, R.id.tv_cat_name, "Abstract", "Space");

        // Position 1 in the narrowed grid is Space.
        StandIn.tap(grid, 1);
        Fragment[] space = new Fragment[1];
        // The category's fragment is added under its name as the tag, and the test waits until its
        // view exists before reading the list.
        StandIn.waitFor(() -> (space[0] = main.getSupportFragmentManager().findFragmentByTag("Space")) != null && space[0].getView() != null);
        assertEquals("Space", main.getSupportActionBar().getTitle());
        // Both wallpaper rows are labelled "Space", so the list holds only that category.
        StandIn.assertShows(space[0].getView().findViewById(R.id.rv_wall), R.id.tv_home_cat, "Space", "Space");
    }

    @Test
    public void offlineTheGridShowsTheCategoriesCachedOnline() throws Exception {
        MainActivity online = StandIn.startMain();
        online.findViewById(R.id.nav_bottom_cat).performClick();
        StandIn.assertShows(online.findViewById(R.id.rv_cat), R.id.tv_cat_name, "Nature", "City", "Abstract", "Space");
        StandIn.goOffline();
        // A new activity started offline has to take the categories from what was cached during
        // the online run.
        MainActivity offline = StandIn.startMain();
        offline.findViewById(R.id.nav_bottom_cat).performClick();
        StandIn.assertShows(offline.findViewById(R.id.rv_cat), R.id.tv_cat_name, "Nature", "City", "Abstract", "Space");
    }
}
