/*
 * Checks how each task in app.remote.tasks turns server replies into callback arguments, under
 * Robolectric with the StandIn rule. Every test runs tasks one after another through the shared
 * Reply, which implements all the callback interfaces and stores each call's arguments as an
 * Object array. Reply.await returns those arguments and clears them, so each result must be
 * awaited before the next task runs. Tests also check side effects on AppInitializer's cache and
 * AppConfig's static fields, and most of them end by setting AppConfig.serverUrl to closedPort()
 * to see what a task reports when no reply comes back.
 */
package app.remote.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisanex.hdlivewallpaper.StandIn;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.HttpUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.interfaces.CategoryCallback;
import app.remote.interfaces.FavoriteCallback;
import app.remote.interfaces.HomeDataCallback;
import app.remote.interfaces.RateListener;
import app.remote.interfaces.RateSubmitListener;
import app.remote.interfaces.StatusListener;
import app.remote.interfaces.WallpaperFetchListener;
import app.remote.items.AppInfo;
import app.remote.items.Category;
import app.remote.items.ColorTag;
import app.remote.items.Wallpaper;
import app.remote.items.WallpaperItem;
import okhttp3.RequestBody;

/** The tasks' parsing of the stand-in's replies, of replies they can't parse and of no reply at all. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * One Reply serves every task in a test, which works because await clears what it returns.
     */
    private final Reply reply = new Reply();

    @Test
    public void listTasksTellStatusRecordsFromRowsAndCarryTheTotal() throws Exception {
        new StatusTask(reply, req("favorite_post", "23", "", "", "", "1", "")).execute();
        // Marks wallpaper 23 as a favourite of user 1 first, and the result is awaited only to
        // empty the Reply before the list is fetched.
        reply.await();

        new WallpaperListTask2(reply, req("get_latest", "", "", "", "", "1", "")).execute();
        Object[] r = reply.await();
        // Checks result, status, message and the total of 24 together, while the page itself holds
        // only 10 of those wallpapers.
        assertArrayEquals(new Object[]{"1", "0", "", 24}, new Object[]{r[0], r[1], r[2], r[4]});
        List<Wallpaper> walls = list(r[3]);
        assertEquals(10, walls.size());
        Wallpaper w = walls.get(1);
        // All eleven fields of the second row are joined with "|" so one assert covers them: the
        // image is AppConfig.imageBaseUrl plus the file name, and isFavourite is true because of
        // the favorite_post call above.
        assertEquals("23|3|Abstract|" + AppConfig.imageBaseUrl + "landscape_orange.png|4|80|3|4.0|stripes,minimal,colour|Landscape|true",
                String.join("|", w.getId(), w.getCid(), w.getCategoryName(), w.getImage(), w.getColors(), w.getTotalViews(),
                        w.getTotalRate(), w.getAverageRating(), w.getTags(), w.getType(), String.valueOf(w.isFavourite())));
        assertFalse(walls.get(0).isFavourite());

        new WallpaperListTask2(reply, req("no_such_action", "", "", "", "", "", "")).execute();
        r = reply.await();
        // A reply for an unknown action still carries result "1" and the server's message, but the
        // task reports an empty list and a total of -1.
        assertArrayEquals(new Object[]{"1", "0", "Unknown action", 0, -1}, new Object[]{r[0], r[1], r[2], list(r[3]).size(), r[4]});

        // WallpaperListTask reports WallpaperItem objects through onWallpapersLoaded; here a page
        // of 10 out of a total of 12, whose first item has no download count.
        new WallpaperListTask(reply, req("get_latest_gif", "", "", "", "", "", "")).execute();
        r = reply.await();
        List<WallpaperItem> gifs = list(r[3]);
        WallpaperItem g = gifs.get(0);
        assertArrayEquals(new Object[]{"1", 10, 12, "12", AppConfig.imageBaseUrl + "gif_wave.gif", "300", "3", "3.3", "", "galaxy,space,stars"},
                new Object[]{r[0], gifs.size(), r[4], g.getId(), g.getImageUrl(), g.getTotalViews(), g.getTotalRate(),
                        g.getAverageRating(), g.getTotalDownloads(), g.getTags()});

        // With nothing listening, both list tasks report result "0", an empty list and a total of
        // -1.
        AppConfig.serverUrl = closedPort();
        new WallpaperListTask2(reply, req("get_latest", "", "", "", "", "", "")).execute();
        r = reply.await();
        assertArrayEquals(new Object[]{"0", 0, -1}, new Object[]{r[0], list(r[3]).size(), r[4]});
        new WallpaperListTask(reply, req("get_latest_gif", "", "", "", "", "", "")).execute();
        r = reply.await();
        assertArrayEquals(new Object[]{"0", 0, -1}, new Object[]{r[0], list(r[3]).size(), r[4]});
    }

    @Test
    public void categoryListTaskCachesWhatItParses() throws Exception {
        // Reads the same application's cache after the task runs, to see what CategoryListTask
        // stored.
        AppInitializer cache = new AppInitializer(RuntimeEnvironment.getApplication());
        new CategoryListTask(RuntimeEnvironment.getApplication(), reply, req("get_category", "", "", "", "", "", "")).execute();
        Object[] r = reply.await();
        assertEquals("1", r[0]);
        assertEquals("Nature,City,Abstract,Space", names(list(r[3])));
        assertEquals("Nature,City,Abstract,Space", names(cache.getCategories()));
        // A category's wallpaper count comes through as a string, "6" for Nature.
        assertEquals("6", cache.getCategories().get(0).getTotalWallpapers());

        AppConfig.serverUrl = closedPort();
        new CategoryListTask(RuntimeEnvironment.getApplication(), reply, req("get_category", "", "", "", "", "", "")).execute();
        r = reply.await();
        assertEquals("0", r[0]);
        assertTrue(list(r[3]).isEmpty());
        // A failed load leaves the cache empty rather than keeping the four categories from the
        // earlier load.
        assertTrue(cache.getCategories().isEmpty());
    }

    @Test
    public void homeDataTaskKeepsTheSectionsParsedBeforeAMissingOne() throws Exception {
        AppInitializer cache = new AppInitializer(RuntimeEnvironment.getApplication());
        // Seeds the "featured" section with wallpaper 99, so the later ids "22,10,1" show that a
        // load replaces the section rather than adding to it.
        cache.addWallpaper(new Wallpaper("99", "1", "", "", "", "", "0", "0", "0", "0", "", "Portrait", false), "featured");
        RequestBody home = req("get_home", "", "Portrait", "", "", "", "");
        new HomeDataTask(RuntimeEnvironment.getApplication(), reply, home).execute();
        Object[] r = reply.await();
        // sizes(r) gives result "true" followed by the counts of featured (3), latest (8), popular
        // (8), recent (0), categories (4) and colours (6).
        assertArrayEquals(new Object[]{"true", 3, 8, 8, 0, 4, 6}, sizes(r));
        assertEquals("22,10,1", ids(cache.getWallpapers("featured", "", "", "")));

        // Fetches the same home reply directly, removes its popular_wallpaper section and passes
        // the edited text to standIn.answerAll for the next run.
        JSONObject partial = new JSONObject(HttpUtil.postRequest(AppConfig.serverUrl, home));
        partial.getJSONObject("HD_WALLPAPER").remove("popular_wallpaper");
        standIn.answerAll(partial.toString());
        new HomeDataTask(RuntimeEnvironment.getApplication(), reply, home).execute();
        r = reply.await();
        // The result turns "false", featured and latest keep their 3 and 8 items, and popular and
        // every section after it come back empty, yet the cache still gets the featured and latest
        // lists.
        assertArrayEquals(new Object[]{"false", 3, 8, 0, 0, 0, 0}, sizes(r));
        assertEquals("22,10,1", ids(cache.getWallpapers("featured", "", "", "")));
        assertEquals(8, cache.getWallpapers("latest", "", "", "").size());
    }

    @Test
    public void appConfigTaskSetsAppConfigFromAppDetailsOnly() throws Exception {
        // Sets each field to something other than what the details reply holds, so every assert
        // afterwards shows the task changed it.
        AppInfo blank = new AppInfo("", "", "", "", "", "", "", "", "", "");
        AppConfig.appInfo = blank;
        AppConfig.interstitialAdClickCount = 9;
        AppConfig.isSquareEnabled = false;
        AppConfig.packageName = "";
        AppConfig.isAppUpdate = true;
        new AppConfigTask(reply, req("no_such_action", "", "", "", "", "", "")).execute();
        assertArrayEquals(new Object[]{"1", "0", "Unknown action"}, reply.await());
        // A reply without app details changes neither appInfo (the same object) nor the ad click
        // count.
        assertEquals(blank, AppConfig.appInfo);
        assertEquals(9, AppConfig.interstitialAdClickCount);

        new AppConfigTask(reply, req("get_app_details", "", "", "", "", "", "")).execute();
        assertArrayEquals(new Object[]{"1", "0", ""}, reply.await());
        // The details reply sets the click count to 5, turns on square wallpapers, turns off the
        // update flag and sets the package name.
        assertEquals(5, AppConfig.interstitialAdClickCount);
        assertTrue(AppConfig.isSquareEnabled);
        assertFalse(AppConfig.isAppUpdate);
        assertEquals("com.prisanex.hdlivewallpaper", AppConfig.packageName);
        AppInfo info = AppConfig.appInfo;
        assertEquals("logo.png|1.0|Demo Studio|contact@example.com|https://example.com",
                String.join("|", info.getAppLogo(), info.getAppVersion(), info.getCompany(), info.getEmail(), info.getWebsite()));

        AppConfig.serverUrl = closedPort();
        new AppConfigTask(reply, req("get_app_details", "", "", "", "", "", "")).execute();
        // With no reply, AppConfigTask reports "0", "0" and an empty message.
        assertArrayEquals(new Object[]{"0", "0", ""}, reply.await());
    }

    @Test
    public void rateTasksReportTheDevicesRateAndTheNewAverage() throws Exception {
        new RateLoadTask(reply, req("get_gif_rate", "dev-1", "", "1", "", "", "")).execute();
        // Device dev-1 has not rated post 1 yet, so the load reports a rate of 0.
        assertArrayEquals(new Object[]{"true", "", 0f}, reply.await());
        new RateSubmitTask(reply, req("gif_rate", "dev-1", "", "1", "4", "", "")).execute();
        // Submitting a rate of 4 reports a thank-you message and 3 as the post's new average.
        assertArrayEquals(new Object[]{"true", "Thanks for rating", 3f}, reply.await());
        new RateLoadTask(reply, req("get_gif_rate", "dev-1", "", "1", "", "", "")).execute();
        // A new load then reports 4, the device's own rate.
        assertArrayEquals(new Object[]{"true", "", 4f}, reply.await());

        AppConfig.serverUrl = closedPort();
        new RateLoadTask(reply, req("get_gif_rate", "dev-1", "", "1", "", "", "")).execute();
        // With no reply, both rate tasks report "false", an empty message and 0.
        assertArrayEquals(new Object[]{"false", "", 0f}, reply.await());
        new RateSubmitTask(reply, req("gif_rate", "dev-1", "", "1", "4", "", "")).execute();
        assertArrayEquals(new Object[]{"false", "", 0f}, reply.await());
    }

    @Test
    public void statusTasksReportResultStatusAndMessage() throws Exception {
        new StatusTask(reply, req("favorite_post", "5", "", "", "", "1", "")).execute();
        // The first favorite_post call on post 5 adds it (status "1"); the same call through
        // StatusCheckTask then removes it (status "0").
        assertArrayEquals(new Object[]{"1", "1", "Added to favourite"}, reply.await());
        new StatusCheckTask(reply, req("favorite_post", "5", "", "", "", "1", "")).execute();
        assertArrayEquals(new Object[]{"1", "0", "Removed from favourite"}, reply.await());
        new StatusTask2(reply, req("user_report", "", "", "5", "", "1", "wallpaper")).execute();
        assertArrayEquals(new Object[]{"1", "1", "Report submitted"}, reply.await());

        // a reply that is no JSON, then no reply at all
        AppConfig.serverUrl = AppConfig.imageBaseUrl + "missing.png";
        // The server URL now points at an image file, so the reply is not JSON and the task
        // reports "0", "0" and an empty message.
        new StatusTask(reply, req("favorite_post", "5", "", "", "", "1", "")).execute();
        assertArrayEquals(new Object[]{"0", "0", ""}, reply.await());
        AppConfig.serverUrl = closedPort();
        new StatusCheckTask(reply, req("favorite_post", "5", "", "", "", "1", "")).execute();
        assertArrayEquals(new Object[]{"0", "0", ""}, reply.await());
        new StatusTask2(reply, req("user_report", "", "", "5", "", "1", "wallpaper")).execute();
        assertArrayEquals(new Object[]{"0", "0", ""}, reply.await());
    }

    /**
     * Fills getApiRequest's positional arguments: action first, then 1, id third, type fourth,
     * post id seventh, rate eighth, user id thirteenth and post type last, with every other
     * argument empty.
     */
    private static RequestBody req(String action, String id, String type, String postId, String rate, String userId, String postType) {
        return new AppHelper(RuntimeEnvironment.getApplication())
                .getApiRequest(action, 1, id, type, "", "", postId, rate, "", "", "", "", userId, postType);
    }

    private static String closedPort() throws Exception {
        // Port 0 lets the system pick a free loopback port, and closing the socket straight away
        // leaves a port with normally nothing listening on it.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/api.php";
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Object o) {
        // The cast is unchecked, so a wrong element type only shows up when an element is read.
        return (List<T>) o;
    }

    /**
     * Keeps the result string at index 0 and replaces each list by its size, so a whole home reply
     * can be compared in one assertArrayEquals.
     */
    private static Object[] sizes(Object[] home) {
        Object[] out = new Object[home.length];
        out[0] = home[0];
        for (int i = 1; i < home.length; i++) out[i] = list(home[i]).size();
        return out;
    }

    private static String ids(List<Wallpaper> walls) {
        List<String> ids = new ArrayList<>();
        for (Wallpaper w : walls) ids.add(w.getId());
        // Joining the ids in order makes both the content and the order of a section part of one
        // string comparison.
        return String.join(",", ids);
    }

    private static String names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category c : categories) names.add(c.getName());
        return String.join(",", names);
    }

    /** Records what a task reports to its callback. */
    private static class Reply implements FavoriteCallback, StatusListener, RateListener, RateSubmitListener, WallpaperFetchListener,
            OnWallpapersLoadedListener, HomeDataCallback, CategoryCallback {
        /**
         * Null means no callback has arrived since the last await.
         */
        private Object[] args;

        Object[] await() throws Exception {
            StandIn.waitFor(() -> args != null);
            Object[] out = args;
            // Clearing the field makes the next await wait for a new call instead of returning
            // this one again.
            args = null;
            return out;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(String result, String status, String message) {
            args = new Object[]{result, status, message};
        }

        @Override
        public void onConfigLoaded(String result, String status, String message) {
            args = new Object[]{result, status, message};
        }

        @Override
        public void onRateLoaded(String result, String message, float rate) {
            args = new Object[]{result, message, rate};
        }

        @Override
        public void onEnd(String result, String message, float rate) {
            args = new Object[]{result, message, rate};
        }

        @Override
        public void onWallpapersLoaded(String result, String status, String message, ArrayList<WallpaperItem> items, int total) {
            args = new Object[]{result, status, message, items, total};
        }

        /**
         * This five-argument onResult overload is the one the Wallpaper list tasks call, separate
         * from the three-argument status form.
         */
        @Override
        public void onResult(String result, String status, String message, ArrayList<Wallpaper> wallpapers, int total) {
            args = new Object[]{result, status, message, wallpapers, total};
        }

        @Override
        public void onHomeLoaded(String result, ArrayList<Wallpaper> featured, ArrayList<Wallpaper> latest, ArrayList<Wallpaper> popular,
                                 ArrayList<Wallpaper> recent, ArrayList<Category> categories, ArrayList<ColorTag> colors) {
            args = new Object[]{result, featured, latest, popular, recent, categories, colors};
        }

        @Override
        public void onCategoriesLoaded(String result, String status, String message, ArrayList<Category> categories) {
            args = new Object[]{result, status, message, categories};
        }
    }
}
