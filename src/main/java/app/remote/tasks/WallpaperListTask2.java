/*
 * Fetches wallpapers by posting a request body to AppConfig.serverUrl, parses the HD_WALLPAPER
 * array in the background and hands the list, status, message and total count to an
 * OnWallpapersLoadedListener on the main thread. Elements without a success key become Wallpaper
 * objects, while an element with one carries status and message instead. onStart is called before
 * the request begins.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.items.Wallpaper;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperListTask2 extends AsyncTask<String, String, String> {

    private OnWallpapersLoadedListener listener;
    private ArrayList<Wallpaper> wallpapers;
    private String success = "0";
    private String message = "";
    /**
     * Stays -1 unless some wallpaper element carries num, and the last such value wins.
     */
    private int totalItems = -1;
    private RequestBody params;

    public WallpaperListTask2(OnWallpapersLoadedListener listener, RequestBody requestBuilder) {
        this.listener = listener;
        this.params = requestBuilder;
        // Created here so onResult never receives a null list, even when parsing fails.
        wallpapers = new ArrayList<>();
    }

    @Override
    protected String doInBackground(String... strings) {
        String json = HttpUtil.postRequest(AppConfig.serverUrl, params);

        try {

            JSONObject mainJson = new JSONObject(json);
            JSONArray jsonArray = mainJson.getJSONArray("HD_WALLPAPER");
            JSONObject objJson;
            for (int i = 0; i < jsonArray.length(); i++) {

                objJson = jsonArray.getJSONObject(i);

                if (!objJson.has("success")) {

                    if (objJson.has("num")) {
                        // A non-numeric num makes parseInt throw, which ends parsing with result
                        // "0".
                        totalItems = Integer.parseInt(objJson.getString("num"));
                    }

                    String id = objJson.getString("id");
                    String cid = objJson.getString("cid");
                    String name = objJson.getString("category_name");
                    // Spaces in image URLs are escaped, so "my wall.jpg" becomes "my%20wall.jpg";
                    // other characters are left as they are.
                    String url = objJson.getString("wallpaper_image").replace(" ", "%20");
                    String small_url = objJson.getString("wallpaper_image_thumb").replace(" ", "%20");
                    String views = objJson.getString("total_views");
                    String totalRate = objJson.getString("total_rate");
                    String averageRating = objJson.getString("rate_avg");
                    String tags = objJson.getString("wall_tags");
                    String type = objJson.getString("wallpaper_type");
                    String color = objJson.getString("wall_colors");
                    final boolean isFavorite = objJson.getBoolean("is_favorite");

                    Wallpaper wallpaper = new Wallpaper(id, cid, name, url, small_url, color, views, totalRate, averageRating, "", tags, type, isFavorite);
                    wallpapers.add(wallpaper);

                } else {

                    success = objJson.getString("success");
                    message = objJson.getString("MSG");

                }
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a failure partway through the array, the wallpapers parsed so far stay in the list
        // passed to the listener along with result "0".
        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, success, message, wallpapers, totalItems);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
