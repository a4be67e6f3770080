/*
 * Robolectric tests open tabs from MainActivity's bottom navigation and check which wallpapers
 * each tab's grid shows: by page, after a colour filter, offline from the cache, and with native
 * ad slots. openTab clicks a navigation item and looks up the page fragment that the dashboard's
 * inner ViewPager registered under the tag android:switcher:<pager id>:<page>. StandIn.assertShows
 * compares grid items by their tv_home_cat text. openDetails taps one cell and returns the intent
 * it started; together with AppConfig.detailWallpapers, that intent shows which list and position
 * the details screen received. Every grid count includes one item after the wallpapers, which the
 * tests treat as a footer.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.DisplayHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTabsTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * With no type set, the first page gives 10 wallpapers plus the footer, and scrolling appends
     * the second page for 20 plus the footer. Picking the colour at index 2 and pressing Go then
     * reloads the grid to the 4 matching wallpapers.
     */
    @Test
    public void latestTabLoadsAPageAppendsTheNextAndAColourNarrowsIt() throws Exception {
        MainActivity main = StandIn.startMain();
        // The stand-in holds 8 wallpapers of each type: with no type set the tab pages through all 24.
        new DisplayHelper(main).setWallType("");
        Fragment tab = openTab(main, R.id.nav_bottom_latest, 1);
        RecyclerView grid = tab.getView().findViewById(R.id.rv_wall);
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 10 + 1);
        StandIn.assertShows(grid, R.id.tv_home_cat, "Space", "Abstract", "City", "Nature", "Space", "Abstract");

        // Scrolling far past the end brings the last item into view, which is what triggers the
        // next page load.
        grid.scrollBy(0, 10000);
        StandIn.waitFor(() -> grid.getAdapter().getItemCount() == 20 + 1);

        // Tapping a colour only selects it; the grid reloads once button_colors_go is clicked.
        StandIn.tap(tab.getView().findViewById(R.id.rv_wall_colors), 2);
        tab.getView().findViewById(R.id.button_colors_go).performClick();
        StandIn.waitFor(() -> grid.getAdapter().getItemCount() == 4 + 1);
        StandIn.assertShows(grid, R.id.tv_home_cat, "Space", "City", "Space", "City");
        // The details screen pages through the filtered wallpapers only.
        assertEquals(0, openDetails(grid, 0).getIntExtra("pos", -1));
        // detailWallpapers holds exactly the 4 filtered items, so the details screen was not
        // handed the unfiltered 20.
        assertEquals(4, AppConfig.detailWallpapers.size());
    }

    /**
     * Without setWallType the tab loads the default type. The home toggle changes the type, and
     * reopening the latest tab refreshes the same grid with a different set of categories.
     */
    @Test
    public void aTabReloadsForTheTypeTheHomeToggleChose() throws Exception {
        MainActivity main = StandIn.startMain();
        Fragment tab = openTab(main, R.id.nav_bottom_latest, 1);
        RecyclerView grid = tab.getView().findViewById(R.id.rv_wall);
        StandIn.assertShows(grid, R.id.tv_home_cat, "City", "Abstract", "Space", "Nature", "City", "Abstract");

        // The toggle button is clicked only after the home item, so it is looked up while the home
        // page is showing.
        main.findViewById(R.id.nav_bottom_home).performClick();
        main.findViewById(R.id.fab_wallType).performClick();
        openTab(main, R.id.nav_bottom_latest, 1);
        // The grid reference from before the toggle is asserted again, so the tab refreshed its
        // existing list rather than the test reading a new view.
        StandIn.assertShows(grid, R.id.tv_home_cat, "Abstract", "Space", "Nature", "City", "Abstract", "Space", "Nature", "City");
    }

    /**
     * Caches an extra Nature Landscape wallpaper with 999 views in the latest section, then goes
     * offline. The popular and rated tabs must then build their 8-item lists from the cache, and a
     * colour filter narrows the rated one to 4.
     */
    @Test
    public void offlineTabsSortAndFilterTheCachedWallpapers() throws Exception {
        MainActivity main = StandIn.startMain();
        new AppInitializer(main).addWallpaper(StandIn.wallpaper("5", "Nature", "Landscape", "999", ""), "latest");
        StandIn.goOffline();
        // The popular tab is pager page 3 and the rated tab is page 4; openTab looks them up by
        // these page indices, not by menu order.
        Fragment popular = openTab(main, R.id.nav_bottom_popular, 3);
        RecyclerView grid = popular.getView().findViewById(R.id.rv_wall);
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 8 + 1);
        StandIn.assertShows(grid, R.id.tv_home_cat, "Abstract", "Nature", "Abstract", "Space", "City", "Space");

        Fragment rated = openTab(main, R.id.nav_bottom_rated, 4);
        RecyclerView ratedGrid = rated.getView().findViewById(R.id.rv_wall);
        StandIn.waitFor(() -> ratedGrid.getAdapter() != null && ratedGrid.getAdapter().getItemCount() == 8 + 1);
        StandIn.assertShows(ratedGrid, R.id.tv_home_cat, "Abstract", "Abstract", "Space", "Space", "City", "City");

        // The colour at index 0 applies to the rated tab's own cached list, not to popular.
        StandIn.tap(rated.getView().findViewById(R.id.rv_wall_colors), 0);
        rated.getView().findViewById(R.id.button_colors_go).performClick();
        StandIn.waitFor(() -> ratedGrid.getAdapter().getItemCount() == 4 + 1);
        StandIn.assertShows(ratedGrid, R.id.tv_home_cat, "Abstract", "Abstract", "Nature", "Nature");
        // Tapping position 2 opens details at 2, and detailWallpapers keeps the filtered order,
        // where index 2 is the Nature wallpaper.
        assertEquals(2, openDetails(ratedGrid, 2).getIntExtra("pos", -1));
        assertEquals("Nature", AppConfig.detailWallpapers.get(2).getCategoryName());
    }

    /**
     * With native ads on and a slot after every 4th wallpaper, the ad stubs never fill, yet the
     * slot still takes an adapter position. The count is therefore 8 + 1 + 1, and a tap past the
     * slot must map back to the right wallpaper.
     */
    @Test
    public void aTapPastAnAdSlotOpensTheDetailsOfThatWallpaper() throws Exception {
        AppConfig.isNativeAd = true;
        AppConfig.nativeAdClickCount = 4;
        try {
            MainActivity main = StandIn.startMain();
            RecyclerView grid = openTab(main, R.id.nav_bottom_latest, 1).getView().findViewById(R.id.rv_wall);
            // 8 wallpapers with a slot after the 4th (none after the last), and the footer
            StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 8 + 1 + 1);
            // Adapter position 5 comes after the slot at 4, so it must open wallpaper index 4, id
            // 10.
            assertEquals(4, openDetails(grid, 5).getIntExtra("pos", -1));
            assertEquals("10", AppConfig.detailWallpapers.get(4).getId());
        } finally {
            // These statics are shared by all tests, so they are restored in finally even if an
            // assertion fails.
            AppConfig.isNativeAd = false;
            AppConfig.nativeAdClickCount = 12;
        }
    }

    /** Taps the wallpaper at this adapter position; the details screen it starts. */
    private static Intent openDetails(RecyclerView grid, int position) throws Exception {
        // Scrolling first gets the holder laid out; findViewHolderForAdapterPosition returns null
        // for positions that are not bound.
        grid.scrollToPosition(position);
        StandIn.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_home_latest).performClick();
        // getNextStartedActivity removes the intent it returns, so each openDetails call sees only
        // the next activity started.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WallPaperDetailsActivity.class.getName(), details.getComponent().getClassName());
        return details;
    }

    /** Taps the bottom navigation item and returns the dashboard page it shows. */
    private static Fragment openTab(MainActivity main, int navItem, int page) {
        main.findViewById(navItem).performClick();
        Fragment dashboard = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home));
        // This is the tag FragmentPagerAdapter gives its pages, so page is the ViewPager index.
        return dashboard.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_bottom + ":" + page);
    }
}
