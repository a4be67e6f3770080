/*
 * Robolectric tests cover AppInitializer's on-device cache. They check wallpaper sections with
 * type and colour filters and sorting by views or rating, the recent list, gifs with favourite
 * flags and details, and copying the about details to and from AppConfig.appInfo. One cache field
 * built on the Robolectric application serves each test. wall builds Wallpaper objects that differ
 * only in id, type, colours, views and rating, and ids joins ids with commas so an ordering can be
 * checked in one assertion.
 */
package com.prisanex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.remote.items.AppInfo;
import app.remote.items.Wallpaper;
import app.remote.items.WallpaperItem;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * JUnit makes a new instance per test and Robolectric a new application, so this cache starts
     * empty each time.
     */
    private final AppInitializer cache = new AppInitializer(RuntimeEnvironment.getApplication());

    /**
     * The default order is by id descending as numbers (10,9,2, not text order). The views and
     * rate sorts put the highest first. A colour filter matches any shared colour, so "1,3" keeps
     * 2 (1,2) and 9 (3), and the featured wallpaper never shows in latest.
     */
    @Test
    public void wallpaperSectionsFilterByTypeAndAnyColourAndSortAsAsked() {
        cache.addWallpaper(wall("2", "Portrait", "1,2", "100", "3.5"), "latest");
        cache.addWallpaper(wall("10", "Landscape", "11", "20", "4.0"), "latest");
        cache.addWallpaper(wall("9", "Portrait", "3", "5", "1.0"), "latest");
        cache.addWallpaper(wall("30", "Portrait", "1", "999", "5.0"), "featured");
        assertEquals("10,9,2", ids(cache.getWallpapers("latest", "", "", "")));
        assertEquals("2,10,9", ids(cache.getWallpapers("latest", "views", "", "")));
        assertEquals("10,2,9", ids(cache.getWallpapers("latest", "rate", "", "")));
        assertEquals("9,2", ids(cache.getWallpapers("latest", "", "Portrait", "")));
        assertEquals("9,2", ids(cache.getWallpapers("latest", "", "", "1,3")));
        assertEquals("10", ids(cache.getWallpapers("latest", "", "Landscape", "11")));

        // Adding id 9 again replaces it: its new 500 views move it to the front of the views sort,
        // and the list still holds three items.
        cache.addWallpaper(wall("9", "Portrait", "3", "500", "1.0"), "latest");
        assertEquals("9,2,10", ids(cache.getWallpapers("latest", "views", "", "")));

        Wallpaper favourite = wall("2", "Portrait", "1,2", "100", "3.5");
        favourite.setFavourite(true);
        cache.saveFavourite(favourite);
        // saveFavourite with the flag set adds to the favourite section, and with it cleared
        // removes the entry; the latest section is untouched either way.
        assertEquals("2", ids(cache.getWallpapers("favourite", "", "", "")));
        favourite.setFavourite(false);
        cache.saveFavourite(favourite);
        assertEquals("", ids(cache.getWallpapers("favourite", "", "", "")));
        assertEquals("10,9,2", ids(cache.getWallpapers("latest", "", "", "")));
    }

    /**
     * Re-adding id 1 moves it to the front instead of duplicating it. getRecentIds filters by type
     * and colour, so "2" keeps 3 and 2.
     */
    @Test
    public void recentWallpapersListTheLastViewedFirst() {
        cache.addRecentWallpaper(wall("1", "Portrait", "1", "0", "0"));
        cache.addRecentWallpaper(wall("2", "Landscape", "2", "0", "0"));
        cache.addRecentWallpaper(wall("3", "Portrait", "2", "0", "0"));
        cache.addRecentWallpaper(wall("1", "Portrait", "1", "0", "0"));
        assertEquals("1,3,2", cache.getRecentIds("", ""));
        assertEquals("1,3", cache.getRecentIds("Portrait", ""));
        assertEquals("3,2", cache.getRecentIds("", "2"));
        // With no filters and 2 as the last argument, only 1 and 3 come back; with Portrait and
        // colour 2, only 3 does.
        assertEquals("1,3", ids(cache.getRecentWallpapers("", "", "2")));
        assertEquals("3", ids(cache.getRecentWallpapers("Portrait", "2", "5")));
    }

    /**
     * addGif on an existing id updates its favourite flag rather than adding a second entry, so
     * two gifs remain. updateGifDetails then rewrites the stored favourite's views, downloads,
     * resolution and size.
     */
    @Test
    public void gifsKeepTheirFavouriteFlagAndDetails() {
        WallpaperItem fire = new WallpaperItem("1", "fire.gif", "10", "0", "0", "", "fire", false);
        WallpaperItem rain = new WallpaperItem("2", "rain.gif", "20", "0", "0", "", "rain", false);
        cache.addGif(fire);
        cache.addGif(rain);
        rain.setFavourite(true);
        cache.addGif(rain);
        assertTrue(cache.isFavourite("2"));
        assertFalse(cache.isFavourite("1"));
        assertEquals(2, cache.getGifs().size());

        cache.updateGifDetails("2", "21", "5", "800X600", "1.2 KB");
        List<WallpaperItem> favourites = cache.getFavourites();
        assertEquals(1, favourites.size());
        WallpaperItem gif = favourites.get(0);
        // The stored gif keeps its id and image while views become 21, downloads 5, resolution
        // 800X600 and size 1.2 KB.
        assertEquals("2|rain.gif|21|5|800X600|1.2 KB", String.join("|", gif.getId(), gif.getImageUrl(), gif.getTotalViews(),
                gif.getTotalDownloads(), gif.getResolution(), gif.getSize()));

        // Clearing the flag and adding again removes the gif from the favourites without deleting
        // it.
        rain.setFavourite(false);
        cache.addGif(rain);
        assertFalse(cache.isFavourite("2"));
        assertTrue(cache.getFavourites().isEmpty());
    }

    /**
     * loadAboutDetails returns false when nothing has been saved. A second save replaces the
     * first, so loading puts the second AppInfo's ten fields back into AppConfig.appInfo and
     * returns true.
     */
    @Test
    public void aboutDetailsAreSavedAndLoadedIntoAppConfig() {
        assertFalse(cache.loadAboutDetails());
        AppConfig.appInfo = new AppInfo("Old", "", "", "", "", "", "", "", "", "");
        cache.saveAboutDetails();
        AppConfig.appInfo = new AppInfo("Name", "logo.png", "desc", "2.0", "Co", "555", "a@b.c", "w.com", "pp", "Dev");
        cache.saveAboutDetails();
        AppConfig.appInfo = new AppInfo("", "", "", "", "", "", "", "", "", "");
        assertTrue(cache.loadAboutDetails());
        AppInfo info = AppConfig.appInfo;
        assertEquals("Name|logo.png|desc|2.0|Co|555|a@b.c|w.com|pp|Dev", String.join("|", info.getAppName(), info.getAppLogo(),
                info.getAppDescription(), info.getAppVersion(), info.getCompany(), info.getContact(), info.getEmail(),
                info.getWebsite(), info.getPrivacyPolicy(), info.getDevelopedBy()));
        // appInfo is static, so it is blanked again for the tests that follow.
        AppConfig.appInfo = new AppInfo("", "", "", "", "", "", "", "", "", "");
    }

    /**
     * All other constructor fields are fixed, so tests differ only in id, type, colours, views and
     * rating.
     */
    private static Wallpaper wall(String id, String type, String colors, String views, String rate) {
        return new Wallpaper(id, "1", "Nature", id + ".png", id + ".png", colors, views, "1", rate, "0", "tag", type, false);
    }

    /**
     * Joins ids in list order, giving "" for an empty list.
     */
    private static String ids(List<Wallpaper> walls) {
        List<String> ids = new ArrayList<>();
        for (Wallpaper w : walls) ids.add(w.getId());
        return String.join(",", ids);
    }
}
