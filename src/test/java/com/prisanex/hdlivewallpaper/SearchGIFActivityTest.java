/*
 * Checks SearchGIFActivity: the query in AppConfig.searchQuery drives the first search, results
 * fill the grid, and a tap opens GIFsDetailsActivity with the row's position. A new query
 * submitted through the toolbar's SearchView that matches nothing hides the grid and shows the
 * empty view.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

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

@RunWith(RobolectricTestRunner.class)
public class SearchGIFActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void aQueryShowsItsGifsAndNoneShowsTheEmptyView() throws Exception {
        // Must be set before the screen is built; the rule resets it to empty before each test.
        AppConfig.searchQuery = "water";
        Activity screen = Robolectric.buildActivity(SearchGIFActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.rv_wall_by_cat);
        View empty = screen.findViewById(R.id.tv_empty_wallcat);
        StandIn.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2);
        grid.getChildAt(1).findViewById(R.id.my_image_view).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GIFsDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets only a position; the GIF itself is looked up in
        // AppConfig.gifList, where index 1 has id "2".
        assertEquals(1, details.getIntExtra("pos", -1));
        assertEquals("2", AppConfig.gifList.get(1).getId());

        Toolbar toolbar = screen.findViewById(R.id.toolbar_wall_by_cat);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("nothing like it", true);
        StandIn.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getVisibility());
    }
}
