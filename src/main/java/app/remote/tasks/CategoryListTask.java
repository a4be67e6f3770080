/*
 * Fetches the category list, builds Category objects, and both collects them for the callback and
 * writes each one into the AppInitializer cache. The cache is emptied just before the request.
 * onStart fires first, then onCategoriesLoaded receives the transport result, the server's success
 * flag and message, and the collected list.
 */
package app.remote.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.CategoryCallback;
import app.remote.items.Category;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListTask extends AsyncTask<String, String, String> {

    private CategoryCallback listener;
    private RequestBody source;
    private ArrayList<Category> categories;

    private String success = "0", message = "";

    private AppInitializer cache;

    //constructor to get basic data needed to run
    public CategoryListTask(Context context, CategoryCallback listener, RequestBody source) {
        this.listener = listener;
        this.source = source;
        categories = new ArrayList<>();
        // The cache is built from the context here so that onPreExecute can clear it on the UI
        // thread before the worker adds new rows.
        cache = new AppInitializer(context);
    }

    //triggered when task is preparing
    @Override
    protected void onPreExecute() {
        // Clearing happens before the fetch, so if the request fails the cache stays empty rather
        // than holding old categories.
        cache.clearCategories();

        listener.onStart();
        super.onPreExecute();
    }

    //fetch data from background server and send to client when completed
    @Override
    protected String doInBackground(String... params) {
        try {
            String json = HttpUtil.postRequest(AppConfig.serverUrl, source);
            final JSONObject rootObject = new JSONObject(json);

            // Unlike AppConfigTask, a missing HD_WALLPAPER key throws here and the task returns
            // "0".
            JSONArray catlist = rootObject.getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < catlist.length(); i++) {
                JSONObject obj = catlist.getJSONObject(i);
                if (!obj.has("success")) {
                    String cid = obj.getString("cid");
                    String cname = obj.getString("category_name");
                    String cat_image = obj.getString("category_image");
                    // Spaces in URLs become %20, so "nature cat.jpg" turns into
                    // "nature%20cat.jpg".
                    cat_image = cat_image.replace(" ", "%20");
                    String cat_thumb = obj.getString("category_image_thumb");
                    cat_thumb = cat_thumb.replace(" ", "%20");
                    String cat_total = obj.getString("category_total_wall");
                    Category category = new Category(cid, cname, cat_image, cat_thumb, cat_total);
                    categories.add(category);
                    cache.addCategory(category);
                } else {
                    // A status record is not added to the list, so a reply holding only one gives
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
        listener.onCategoriesLoaded(result, success, message, categories);
        super.onPostExecute(result);
    }
}
