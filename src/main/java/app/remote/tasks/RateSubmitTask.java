package app.remote.tasks;

import android.os.AsyncTask;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.RateSubmitListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a rating and reports the server message and the new average rating to the listener.
 */
public class RateSubmitTask extends AsyncTask<String, String, Boolean> {

    private RequestBody source;
    private RateSubmitListener listener;
    private String message = "";
    private String rate = "0";

    //constructor to get basic data needed to run
    public RateSubmitTask(RateSubmitListener listener, RequestBody source) {
        this.listener = listener;
        this.source = source;
    }

    //triggered when task is preparing
    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    //send the rating to the server and read its reply
    @Override
    protected Boolean doInBackground(String... params) {
        String json = HttpUtil.postRequest(AppConfig.serverUrl, source);
        try {
            JSONArray recordlist = new JSONObject(json).getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < recordlist.length(); i++) {
                JSONObject obj = recordlist.getJSONObject(i);
                message = obj.getString("MSG");
                rate = obj.getString("rate_avg");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //trigger when task completed
    @Override
    protected void onPostExecute(Boolean result) {
        listener.onEnd(String.valueOf(result), message, Float.parseFloat(rate));
        super.onPostExecute(result);
    }
}
