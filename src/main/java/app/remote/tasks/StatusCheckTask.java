/*
 * Posts a request and relays the server's success flag and MSG from the HD_WALLPAPER array to
 * FavoriteCallback.onResult. Along with them it passes "1" if the reply was fetched and parsed, or
 * "0" if any exception occurred. onStart is called on the UI thread before the request.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.FavoriteCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusCheckTask extends AsyncTask<String, String, String> {

    private RequestBody source;
    private FavoriteCallback listener;

    /**
     * These stay "0" and "" when the array is empty, so onResult then gets result "1" with success
     * "0".
     */
    private String success = "0", message = "";

    //constructor to get basic data needed to run
    public StatusCheckTask(FavoriteCallback listener, RequestBody source) {
        this.listener = listener;
        this.source = source;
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
        try {
            String json = HttpUtil.postRequest(AppConfig.serverUrl, source);
            final JSONObject rootObject = new JSONObject(json);

            JSONArray statuslist = rootObject.getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < statuslist.length(); i++) {
                JSONObject obj = statuslist.getJSONObject(i);
                // Every record overwrites both fields, so only the last record reaches the
                // callback.
                success = obj.getString("success");
                message = obj.getString("MSG");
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
        listener.onResult(result, success, message);
        super.onPostExecute(result);
    }
}
