/*
 * Sends a request body to AppConfig.serverUrl off the main thread and reports the reply's success
 * and MSG values to a FavoriteCallback. onStart runs before the request, onResult after it, both
 * on the main thread.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import app.remote.interfaces.FavoriteCallback;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTask2 extends AsyncTask<String, String, String> {

    private FavoriteCallback listener;
    private String status = "0";
    private String message = "";
    private RequestBody params;

    public StatusTask2(FavoriteCallback listener, RequestBody requestBuilder) {
        this.listener = listener;
        this.params = requestBuilder;
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            String json = HttpUtil.postRequest(AppConfig.serverUrl, params);
            JSONObject mainJson = new JSONObject(json);
            JSONArray jsonArray = mainJson.getJSONArray("HD_WALLPAPER");
            JSONObject objJson;
            // status and message come from the last element of HD_WALLPAPER; with no elements they
            // stay "0" and empty.
            for (int i = 0; i < jsonArray.length(); i++) {
                objJson = jsonArray.getJSONObject(i);

                status = objJson.getString("success");
                message = objJson.getString("MSG");
            }

            // "1" only means the reply parsed; whether the server accepted the request is carried
            // in status.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, status, message);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
