package app.remote.tasks;

import android.os.AsyncTask;

import app.remote.interfaces.FavoriteCallback;
import app.remote.model.UserInfo;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends params to AppConfig.serverUrl and replaces AppConfig.currentUser with the returned profile.
 * A result of "1" only means the response parsed. The server's verdict is in status.
 */
public class UserProfileTask extends AsyncTask<String, String, String> {

    private FavoriteCallback listener;
    private String status = "0";
    private String message = "";
    private RequestBody params;

    public UserProfileTask(FavoriteCallback listener, RequestBody requestBuilder) {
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
            for (int i = 0; i < jsonArray.length(); i++) {
                objJson = jsonArray.getJSONObject(i);

                // getString throws when a key is missing, so a response without success, user_id,
                // name, email or phone ends in the catch with result "0".
                status = objJson.getString("success");

                String userId = objJson.getString("user_id");

                if (userId != null) {
                    final String userName = objJson.getString("name");
                    final String userEmail = objJson.getString("email");
                    final String userPhone = objJson.getString("phone");
                    // Login type and auth id are not in the response, so they are carried over from the
                    // previous currentUser. That object must be non-null, or this throws and the
                    // result is "0".
                    final String loginType = AppConfig.currentUser.getLoginType();
                    final String userAuthId = AppConfig.currentUser.getAuthId();
                    AppConfig.currentUser = new UserInfo(userId, userName, userEmail, userPhone, userAuthId, loginType);
                } else {
                    status = "0";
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
        // With several array elements, the last one's status is what the listener sees.
        listener.onResult(result, status, message);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
