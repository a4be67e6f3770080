/*
 * Checks MainActivity's home screen: its latest, popular, recent and category lists and the
 * featured pager, online from the server and offline from the AppInitializer cache. The
 * fab_wallType toggle switches the wall type and reloads every list for it. The recent row and its
 * See All screen keep only wallpapers of the current type, and that screen's colour filter narrows
 * them further. Each row is identified by the category name in its tv_home_cat.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppInitializer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.remote.items.Category;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void homeShowsGetHomeAndTheToggleReloadsForTheNextType() throws Exception {
        MainActivity main = StandIn.startMain();
        RecyclerView latest = main.findViewById(R.id.rv_home_latest);
        RecyclerView popular = main.findViewById(R.id.rv_home_popular);
        ViewPager featured = main.findViewById(R.id.infinitViewPager);
        // The default wall type shows these categories in this order in each list.
        StandIn.assertShows(latest, R.id.tv_home_cat, "City", "Abstract", "Space");
        StandIn.assertShows(popular, R.id.tv_home_cat, "Abstract", "Nature", "Abstract");
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.rv_home_cat)).getAdapter().getItemCount());
        assertEquals(3, featured.getAdapter().getCount());
        // Nothing has been viewed yet, so the recent row is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.ll_recent).getVisibility());

        // The toggle reloads for the other type: latest and popular change, and the featured pager
        // still has three pages.
        main.findViewById(R.id.fab_wallType).performClick();
        StandIn.assertShows(latest, R.id.tv_home_cat, "Abstract", "Space");
        StandIn.assertShows(popular, R.id.tv_home_cat, "City", "Space");
        assertEquals(3, featured.getAdapter().getCount());
    }

    @Test
    public void seeAllRecentListsTheRecentlyViewedOfTheWallType() throws Exception {
        AppInitializer cache = new AppInitializer(RuntimeEnvironment.getApplication());
        // Recent wallpapers of both types. Only the Portrait ones, 4 and 1, are shown, with the
        // newest first.
        cache.addRecentWallpaper(StandIn.wallpaper("1", "Nature", "Portrait", "16", "1,2"));
        cache.addRecentWallpaper(StandIn.wallpaper("2", "City", "Landscape", "53", "3"));
        cache.addRecentWallpaper(StandIn.wallpaper("4", "Space", "Portrait", "127", "2"));
        MainActivity main = StandIn.startMain();
        StandIn.assertShows(main.findViewById(R.id.rv_home_recent), R.id.tv_home_cat, "Space", "Nature");

        main.findViewById(R.id.button_recent_all).performClick();
        Fragment[] recent = new Fragment[1];
        StandIn.waitFor(() -> (recent[0] = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.recent_wallpaper))) != null);
        StandIn.assertShows(recent[0].getView().findViewById(R.id.rv_wall), R.id.tv_home_cat, "Space", "Nature");
        // The See All screen is tagged and titled with the recent_wallpaper string.
        assertEquals(main.getString(R.string.recent_wallpaper), main.getSupportActionBar().getTitle());

        // Choosing the first colour and pressing go leaves only Nature, wallpaper 1 with colours
        // 1,2, and drops Space, which has colour 2 only.
        StandIn.tap(recent[0].getView().findViewById(R.id.rv_wall_colors), 0);
        recent[0].getView().findViewById(R.id.button_colors_go).performClick();
        RecyclerView narrowed = recent[0].getView().findViewById(R.id.rv_wall);
        StandIn.assertShows(narrowed, R.id.tv_home_cat, "Nature");
        narrowed.getChildAt(0).findViewById(R.id.iv_home_latest).performClick();
        // Opening from the narrowed list passes only the filtered list to details: one item in
        // AppConfig.detailWallpapers.
        assertEquals(1, AppConfig.detailWallpapers.size());
    }

    @Test
    public void offlineHomeReadsTheCacheForTheWallType() throws Exception {
        AppInitializer cache = new AppInitializer(RuntimeEnvironment.getApplication());
        // Two featured, four latest, two recent and one category are cached; offline, only the
        // Portrait entries of each appear.
        cache.addWallpaper(StandIn.wallpaper("1", "Nature", "Portrait", "16", ""), "featured");
        cache.addWallpaper(StandIn.wallpaper("2", "City", "Landscape", "53", ""), "featured");
        cache.addWallpaper(StandIn.wallpaper("4", "Space", "Portrait", "127", ""), "latest");
        cache.addWallpaper(StandIn.wallpaper("5", "Nature", "Landscape", "164", ""), "latest");
        cache.addWallpaper(StandIn.wallpaper("7", "Abstract", "Portrait", "238", ""), "latest");
        cache.addWallpaper(StandIn.wallpaper("10", "City", "Portrait", "99", ""), "latest");
        cache.addRecentWallpaper(StandIn.wallpaper("10", "City", "Portrait", "99", ""));
        cache.addRecentWallpaper(StandIn.wallpaper("1", "Nature", "Portrait", "16", ""));
        cache.addCategory(new Category("4", "Space", "", "", "2"));
        StandIn.goOffline();
        MainActivity main = StandIn.startMain();
        // Latest shows the cached Portrait wallpapers newest first: 10, 7, 4.
        StandIn.assertShows(main.findViewById(R.id.rv_home_latest), R.id.tv_home_cat, "City", "Abstract", "Space");
        // Popular orders the same three by the fourth value given to StandIn.wallpaper, highest
        // first: 238, 127, 99.
        StandIn.assertShows(main.findViewById(R.id.rv_home_popular), R.id.tv_home_cat, "Abstract", "Space", "City");
        // Recent lists the last viewed first: 1, then 10.
        StandIn.assertShows(main.findViewById(R.id.rv_home_recent), R.id.tv_home_cat, "Nature", "City");
        StandIn.assertShows(main.findViewById(R.id.rv_home_cat), R.id.tv_cat_name, "Space");
        // Only featured wallpaper 1 is Portrait, so the pager has one page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.infinitViewPager)).getAdapter().getCount());
    }
}
