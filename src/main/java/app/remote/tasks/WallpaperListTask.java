/*
 * Reads wallpaper entries from the HD_WALLPAPER array into WallpaperItem objects, keeping status
 * records apart. It passes the list, status, message and total to
 * WallpaperFetchListener.onWallpapersLoaded on the UI thread. Nothing is cached, so the list lives
 * only in this task.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.WallpaperFetchListener;
import app.remote.items.WallpaperItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a list of wallpapers and reports them together with the total count read from the response.
 */
public class WallpaperListTask extends AsyncTask<String, String, String> {

    private RequestBody source;
    private ArrayList<WallpaperItem> wallpapers;
    private WallpaperFetchListener listener;

    private String success = "0", message = "";
    /**
     * Stays -1 when no entry carries num, which is distinct from a reported total of 0.
     */
    private int total = -1;

    //constructor to get basic data needed to run
    public WallpaperListTask(WallpaperFetchListener listener, RequestBody source) {
        this.listener = listener;
        this.source = source;
        wallpapers = new ArrayList<>();
    }

    //triggered when task is preparing
    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    //fetch data from background server and send to client when completed
    @Override
    protected String doInBackground(String... params) {
        // The request is outside the try, so the catch covers only parsing.
        String json = HttpUtil.postRequest(AppConfig.serverUrl, source);
        try {
            final JSONObject rootObj = new JSONObject(json);
            JSONArray recordlist = rootObj.getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < recordlist.length(); i++) {
                JSONObject obj = recordlist.getJSONObject(i);
                if (!obj.has("success")) {
                    // Any entry may carry num, and each one found overwrites total, so the last
                    // one wins. A non-numeric num throws and yields "0".
                    if (obj.has("num")) {
                        total = Integer.parseInt(obj.getString("num"));
                    }
                    String id    = obj.getString("id");
                    // The image URL comes from gif_image with spaces encoded, so "x y.gif" becomes
                    // "x%20y.gif".
                    String image = obj.getString("gif_image");
                    image = image.replace(" ", "%20");
                    String views = obj.getString("total_views");
                    String rate = obj.getString("total_rate");
                    String avgRate = obj.getString("rate_avg");
                    String tags = obj.getString("gif_tags");
                    boolean isFav = obj.getBoolean("is_favorite");
                    // The empty string fills a constructor slot that is not read from the
                    // response.
                    WallpaperItem wallpaper = new WallpaperItem(id, image, views, rate, avgRate, "", tags, isFav);
                    wallpapers.add(wallpaper);
                } else {
                    // A status entry is not added to the list, so a reply holding only one gives
                    // an empty list with the server's success and message.
                    success = obj.getString("success");
                    message = obj.getString("MSG");
                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    //trigger when task completed
    @Override
    protected void onPostExecute(String result) {
        listener.onWallpapersLoaded(result, success, message, wallpapers, total);
        super.onPostExecute(result);
    }
}
