/*
 * Posts a rating request and reads total_rate from the HD_WALLPAPER array. It then reports that
 * value as a float to RateListener.onRateLoaded, along with "true" or "false" and an empty
 * message.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.RateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateLoadTask extends AsyncTask<String, String, Boolean> {

    private RequestBody source;
    private RateListener listener;
    /**
     * Starts at "0", so a reply with no records reports a rate of 0.0.
     */
    private String rate = "0";

    //constructor to get basic data needed to run
    public RateLoadTask(RateListener listener, RequestBody source) {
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
    protected Boolean doInBackground(String... params) {
        // The request is made before the try, so only parsing is covered by the catches below.
        String json = HttpUtil.postRequest(AppConfig.serverUrl, source);
        try {
            final JSONObject rootobject = new JSONObject(json);
            JSONArray recordlist = rootobject.getJSONArray("HD_WALLPAPER");
            for (int i = 0; i < recordlist.length(); i++) {
                JSONObject obj = recordlist.getJSONObject(i);
                // Each record overwrites rate, so the last record's value is the one reported.
                rate = obj.getString("total_rate");
            }
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //trigger when task completed
    @Override
    protected void onPostExecute(Boolean result) {
        // parseFloat runs here on the UI thread, so "4.5" is reported as 4.5f.
        listener.onRateLoaded(String.valueOf(result), "", Float.parseFloat(rate));
        super.onPostExecute(result);
    }
}
