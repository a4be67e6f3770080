/*
 * Sends the given request body to the server and reports the outcome to a FavoriteCallback.
 * onStart comes before the request, then onResult with "1" or "0" for whether fetching and parsing
 * succeeded, plus the success flag and MSG taken from the HD_WALLPAPER array.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.FavoriteCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTask extends AsyncTask<String, String, String> {

    private FavoriteCallback listener;
    private RequestBody source;

    /**
     * The defaults are kept if the reply array is empty; a missing success or MSG key instead
     * throws and yields "0".
     */
    private String success = "0", message = "";

    //constructor to get basic data needed to run
    public StatusTask(FavoriteCallback listener, RequestBody source) {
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
            final JSONObject rootObj = new JSONObject(json);
            JSONArray recordlist = rootObj.getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < recordlist.length(); i++) {
                JSONObject obj = recordlist.getJSONObject(i);
                // Later records overwrite earlier ones, so the callback sees the last record's
                // status and message.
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
