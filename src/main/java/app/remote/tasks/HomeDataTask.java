/*
 * Loads the home screen in one request: featured, latest, popular and recent wallpapers, the
 * category list and the colour tags, all read from an HD_WALLPAPER object rather than an array.
 * Each section fills its own list. Featured, latest, popular and colour entries are also written
 * to the AppInitializer cache, which onPreExecute empties first. onPostExecute hands all six lists
 * to onHomeLoaded, with the boolean result given as the string "true" or "false". The sections are
 * read in a fixed order, so a failure in one leaves the later lists empty while the earlier ones
 * keep what was parsed.
 */
package app.remote.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.HomeDataCallback;
import app.remote.items.Category;
import app.remote.items.ColorTag;
import app.remote.items.Wallpaper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDataTask extends AsyncTask<String, String, Boolean> {

    private RequestBody source;
    private HomeDataCallback listener;
    /**
     * The lists are created in the constructor and only appended to, so onPostExecute always
     * passes non-null lists, empty for any section not reached.
     */
    private ArrayList<Wallpaper> featured;
    private ArrayList<Wallpaper> latest;
    private ArrayList<Wallpaper> popular;
    private ArrayList<Category> categories;
    private ArrayList<ColorTag> colors;
    private ArrayList<Wallpaper> recent;

    /**
     * Local store that receives parsed wallpapers and colours alongside the in-memory lists.
     */
    private AppInitializer cache;

    //constructor to get basic data needed to run
    public HomeDataTask(Context context, HomeDataCallback listener, RequestBody source) {
        cache = new AppInitializer(context);
        this.listener = listener;
        this.source = source;
        featured = new ArrayList<>();
        popular = new ArrayList<>();
        latest = new ArrayList<>();
        categories  = new ArrayList<>();
        colors = new ArrayList<>();
        recent = new ArrayList<>();
    }

    //triggered when task is preparing
    @Override
    protected void onPreExecute() {
        // Clears the "latest" and "featured" wallpaper groups and the colours on the UI thread
        // before the fetch. Entries from an earlier load therefore never mix with new ones, and a
        // failed load leaves those groups empty.
        cache.clearWallpapers("latest");
        cache.clearWallpapers("featured");
        cache.clearColors();

        listener.onStart();
        super.onPreExecute();
    }

    //fetch data from background server and send to client when completed
    @Override
    protected Boolean doInBackground(String... params) {
        // The request is made before the try, so the catch below covers only parsing and caching,
        // not this call.
        String json = HttpUtil.postRequest(AppConfig.serverUrl, source);
        try {
            final JSONObject rootObj = new JSONObject(json);
            // The payload is a single object holding one array per section; a missing section key
            // throws and ends parsing there.
            JSONObject dataObj = rootObj.getJSONObject("HD_WALLPAPER");
            JSONArray fWPArray = dataObj.getJSONArray("featured_wallpaper");
            for (int f = 0; f < fWPArray.length(); f++) {
                JSONObject obj = fWPArray.getJSONObject(f);
                String id          = obj.getString("id");
                String cid         = obj.getString("cid");
                String name        = obj.getString("category_name");
                String image       = obj.getString("wallpaper_image");
                // Spaces in image URLs are encoded, so "a b.jpg" becomes "a%20b.jpg"; no other
                // characters are changed.
                image = image.replace(" ", "%20");
                String thumb       = obj.getString("wallpaper_image_thumb");
                thumb = thumb.replace(" ", "%20");
                String views       = obj.getString("total_views");
                String downloads   = obj.getString("total_rate");
                String rate        = obj.getString("rate_avg");
                String tags        = obj.getString("wall_tags");
                String type        = obj.getString("wallpaper_type");
                String colors      = obj.getString("wall_colors");
                // getBoolean throws unless is_favorite can be read as a boolean, and that ends the
                // whole load, not just this item.
                boolean isFav      = obj.getBoolean("is_favorite");
                // The empty string fills one constructor slot that is not read from the response;
                // every wallpaper section uses the same pattern.
                Wallpaper wallpaper = new Wallpaper(id, cid, name, image, thumb, colors, views, downloads, rate, "", tags, type, isFav);
                featured.add(wallpaper);
                // Each item goes into the list and the cache together, so both hold the featured
                // wallpapers in the same order.
                cache.addWallpaper(wallpaper, "featured");
            }

            JSONArray lWPArray = dataObj.getJSONArray("latest_wallpaper");
            for (int l = 0; l < lWPArray.length(); l++) {
                JSONObject obj = lWPArray.getJSONObject(l);
                String id          = obj.getString("id");
                String cid         = obj.getString("cid");
                String name        = obj.getString("category_name");
                String image       = obj.getString("wallpaper_image");
                image = image.replace(" ", "%20");
                String thumb       = obj.getString("wallpaper_image_thumb");
                thumb = thumb.replace(" ", "%20");
                String views       = obj.getString("total_views");
                String downloads   = obj.getString("total_rate");
                String rate        = obj.getString("rate_avg");
                String tags        = obj.getString("wall_tags");
                String type        = obj.getString("wallpaper_type");
                String colors      = obj.getString("wall_colors");
                boolean isFav      = obj.getBoolean("is_favorite");
                Wallpaper wallpaper = new Wallpaper(id, cid, name, image, thumb, colors, views, downloads, rate, "", tags, type, isFav);
                cache.addWallpaper(wallpaper, "latest");
                latest.add(wallpaper);
            }

            JSONArray pWPArray = dataObj.getJSONArray("popular_wallpaper");
            for (int p = 0; p < pWPArray.length(); p++) {
                JSONObject obj = pWPArray.getJSONObject(p);
                String id          = obj.getString("id");
                String cid         = obj.getString("cid");
                String name        = obj.getString("category_name");
                String image       = obj.getString("wallpaper_image");
                image = image.replace(" ", "%20");
                String thumb       = obj.getString("wallpaper_image_thumb");
                thumb = thumb.replace(" ", "%20");
                String views       = obj.getString("total_views");
                String downloads   = obj.getString("total_rate");
                String rate        = obj.getString("rate_avg");
                String tags        = obj.getString("wall_tags");
                String type        = obj.getString("wallpaper_type");
                String colors      = obj.getString("wall_colors");
                boolean isFav      = obj.getBoolean("is_favorite");
                Wallpaper wallpaper = new Wallpaper(id, cid, name, image, thumb, colors, views, downloads, rate, "", tags, type, isFav);
                cache.addWallpaper(wallpaper, "latest");
                popular.add(wallpaper);
            }

            // Recent wallpapers are only collected into the list; nothing from this section is
            // written to the cache.
            JSONArray rWPArray = dataObj.getJSONArray("recent_wallpapers");
            for (int r = 0; r < rWPArray.length(); r++) {
                JSONObject obj = rWPArray.getJSONObject(r);
                String id          = obj.getString("id");
                String cid         = obj.getString("cid");
                String name        = obj.getString("category_name");
                String image       = obj.getString("wallpaper_image");
                image = image.replace(" ", "%20");
                String thumb       = obj.getString("wallpaper_image_thumb");
                thumb = thumb.replace(" ", "%20");
                String views       = obj.getString("total_views");
                String downloads   = obj.getString("total_rate");
                String rate        = obj.getString("rate_avg");
                String tags        = obj.getString("wall_tags");
                String type        = obj.getString("wallpaper_type");
                String colors      = obj.getString("wall_colors");
                boolean isFav      = obj.getBoolean("is_favorite");
                Wallpaper wallpaper = new Wallpaper(id, cid, name, image, thumb, colors, views, downloads, rate, "", tags, type, isFav);
                recent.add(wallpaper);
            }

            // Categories are likewise passed only to the callback; this task neither clears nor
            // fills the cached categories.
            JSONArray cWPArray = dataObj.getJSONArray("wallpaper_category");
            for (int g = 0; g < cWPArray.length(); g++) {
                JSONObject obj = cWPArray.getJSONObject(g);
                String cid         = obj.getString("cid");
                String name        = obj.getString("category_name");
                String image       = obj.getString("category_image");
                image = image.replace(" ", "%20");
                String thumb       = obj.getString("category_image_thumb");
                thumb = thumb.replace(" ", "%20");
                String total       = obj.getString("category_total_wall");
                Category category  = new Category(cid, name, image, thumb, total);
                categories.add(category);
            }

            // Colour tags are read last, so they are empty in the callback if any earlier section
            // failed. Each tag is also cached, matching the clearColors call in onPreExecute.
            JSONArray cCArray = dataObj.getJSONArray("wallpaper_colors");
            for (int g = 0; g < cCArray.length(); g++) {
                JSONObject obj = cCArray.getJSONObject(g);
                String cid         = obj.getString("color_id");
                String name        = obj.getString("color_name");
                String code        = obj.getString("color_code");
                ColorTag color     = new ColorTag(cid, name, code);
                this.colors.add(color);
                cache.addColor(color);
            }
            // Returns true only if every section parsed; this task never reads a server status
            // field.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //trigger when task completed
    @Override
    protected void onPostExecute(Boolean result) {
        // String.valueOf turns the Boolean into "true" or "false", unlike the "1" and "0" strings
        // the other tasks report.
        listener.onHomeLoaded(String.valueOf(result), featured, latest, popular, recent, this.categories, this.colors);
        super.onPostExecute(result);
    }
}
