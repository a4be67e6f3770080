/*
 * Drives MainActivity's Favourites screen under Robolectric. Each test marks posts as favourites
 * by posting favorite_post straight to AppConfig.serverUrl, then opens Favourites from the
 * navigation drawer. It reads each tab's page from the ViewPager's child fragments. StandIn.signIn
 * and StandIn.goOffline decide whether the screen shows the sign-in message, the server's
 * favourites or what AppInitializer cached. Favourites are posted before the screen is opened, so
 * the list it loads already includes them.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.HttpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.remote.items.WallpaperItem;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void guestsSeeTheSignInMessageAndAUserTheirFavourites() throws Exception {
        MainActivity main = StandIn.startMain();
        // These favourites are posted while still a guest, so the first visit must show the
        // sign-in message and hide ll_fav even though favourites exist.
        favourite(main, "4", "wallpaper");
        favourite(main, "2", "gif");
        openFavourites(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_fav_log).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_fav).getVisibility());

        // After signIn the same activity is reopened on Favourites, and the wallpaper tab now
        // shows post 4, whose category reads Space.
        StandIn.signIn();
        openFavourites(main);
        StandIn.assertShows(page(main, 0).findViewById(R.id.rv_wall), R.id.tv_home_cat, "Space");

        main.findViewById(R.id.tv_tabs_gif).performClick();
        RecyclerView gifs = page(main, 1).findViewById(R.id.rv_wall);
        // 1 + 1 is the single favourite GIF, id 2, plus the adapter's footer row, just as a full
        // page counts ten plus one in favouriteGifs.
        StandIn.waitFor(() -> gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 1 + 1);
        // Showing the GIF tab online also stores its favourites through AppInitializer, so the
        // cache holds GIF 2 and that one entry only.
        AppInitializer cache = new AppInitializer(main);
        assertTrue(cache.isFavourite("2"));
        assertEquals(1, cache.getFavourites().size());
    }

    @Test
    public void theFavouritesShownOnlineReplaceTheCachedOnesForOffline() throws Exception {
        // Wallpaper 7 is cached as a favourite before sign-in; the offline check below shows that
        // the online list, post 4, replaced it.
        new AppInitializer(RuntimeEnvironment.getApplication()).addWallpaper(StandIn.wallpaper("7", "Abstract", "Portrait", "238", ""), "favourite");
        StandIn.signIn();
        MainActivity main = StandIn.startMain();
        favourite(main, "4", "wallpaper");
        openFavourites(main);
        StandIn.assertShows(page(main, 0).findViewById(R.id.rv_wall), R.id.tv_home_cat, "Space");

        // GIF 7 is stored after the online visit; offline it is the first row of the GIF tab and
        // opens details at pos 0.
        new AppInitializer(main).addGif(new WallpaperItem("7", "g.gif", "35", "1", "4.0", "24", "snow", true));

        StandIn.goOffline();
        openFavourites(main);
        // Offline, the wallpaper tab still shows post 4, the favourite cached while online, not
        // the earlier wallpaper 7.
        StandIn.assertShows(page(main, 0).findViewById(R.id.rv_wall), R.id.tv_home_cat, "Space");
        main.findViewById(R.id.tv_tabs_gif).performClick();
        RecyclerView gifs = page(main, 1).findViewById(R.id.rv_wall);
        StandIn.waitFor(() -> gifs.getAdapter() != null && gifs.getChildCount() > 0);
        gifs.getChildAt(0).findViewById(R.id.my_image_view).performClick();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("pos", -1));
        assertEquals("7", AppConfig.gifList.get(0).getId());
    }

    @Test
    public void aFavouritesScreenOpenedAfterAnotherReachedItsEndStillPages() throws Exception {
        StandIn.signIn();
        MainActivity main = StandIn.startMain();
        // Ten GIF favourites fill exactly one page, which shows as ten rows plus the footer.
        for (int id = 1; id <= 10; id++) favourite(main, String.valueOf(id), "gif");
        RecyclerView first = favouriteGifs(main);
        // Scrolling far past the end asks for page two, which is empty, so the footer is hidden
        // and this screen has reached its end.
        first.scrollBy(0, 100000);
        StandIn.waitFor(() -> StandIn.footer(first).getVisibility() == View.GONE);
        // An eleventh favourite makes a second page. The newly opened screen must not keep the
        // first screen's end state, so its scroll loads 10 + 1 + footer = 12 rows.
        favourite(main, "11", "gif");
        RecyclerView second = favouriteGifs(main);
        second.scrollBy(0, 100000);
        StandIn.waitFor(() -> second.getAdapter().getItemCount() == 12);
    }

    /** Opens Favourites on its GIF tab and waits for the first page of ten. */
    private static RecyclerView favouriteGifs(MainActivity main) throws Exception {
        openFavourites(main);
        main.findViewById(R.id.tv_tabs_gif).performClick();
        RecyclerView gifs = page(main, 1).findViewById(R.id.rv_wall);
        StandIn.waitFor(() -> gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 11);
        return gifs;
    }

    /**
     * Fires the drawer's Favourites item directly on the menu, then idles the main looper so the
     * fragment transaction and its views exist before the caller looks them up.
     */
    private static void openFavourites(MainActivity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favourites, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts favorite_post for id and postType through HttpUtil without touching the UI. The empty
     * strings fill getApiRequest's fixed positional slots.
     */
    private static void favourite(MainActivity main, String id, String postType) {
        HttpUtil.postRequest(AppConfig.serverUrl, new AppHelper(main).getApiRequest("favorite_post", 0, id, "", "", "", "", "", "", "", "", "", "1", postType));
    }

    /**
     * The Favourites fragment is tagged with the nav_favourites string. FragmentPagerAdapter tags
     * its pages android:switcher:<container id>:<position>, so position 0 is the wallpaper tab and
     * 1 the GIF tab.
     */
    private static View page(MainActivity main, int position) {
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.nav_favourites));
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container_fav + ":" + position).getView();
    }
}
