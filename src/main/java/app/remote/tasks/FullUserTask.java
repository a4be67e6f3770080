/*
 * Posts a prepared request body to AppConfig.serverUrl off the main thread and reports the user
 * fields from the reply to a FullUserCallback. onPreExecute calls onStart first, doInBackground
 * parses the HD_WALLPAPER array, and onPostExecute then passes result, status, message and the
 * user fields on the main thread.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import app.remote.callback.FullUserCallback;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullUserTask extends AsyncTask<String, String, String> {

    private FullUserCallback listener;
    private String status = "0";
    private String message = "";
    private String userId = "";
    private String name = "";
    private String email = "";
    private String authId = "";
    private RequestBody params;

    public FullUserTask(FullUserCallback listener, RequestBody requestBuilder) {
        this.listener = listener;
        this.params = requestBuilder;
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // A failed post, bad JSON or any missing key lands in the catch and gives result "0",
            // with fields holding whatever was set before the failure or their defaults.
            String json = HttpUtil.postRequest(AppConfig.serverUrl, params);
            JSONObject mainJson = new JSONObject(json);
            JSONArray jsonArray = mainJson.getJSONArray("HD_WALLPAPER");
            JSONObject objJson;
            // Each element overwrites status and message, so the last one wins; the user fields
            // change only for elements that carry user_id.
            for (int i = 0; i < jsonArray.length(); i++) {
                objJson = jsonArray.getJSONObject(i);

                status = objJson.getString("success");
                message = objJson.getString("MSG");

                if (objJson.has("user_id")) {
                    userId = objJson.getString("user_id");
                    name = objJson.getString("name");
                    authId = objJson.getString("auth_id");
                    email = objJson.getString("email");
                }
            }

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result, status, message, userId, name, email, authId);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
