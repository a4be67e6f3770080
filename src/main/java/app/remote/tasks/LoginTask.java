/*
 * Posts a login request and reads the reply from the HD_WALLPAPER array. It then passes the
 * result, the success flag, the message, the user id and the name to LoginListener.onLoginResult
 * on the UI thread.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.LoginListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, String, String> {

    private RequestBody source;
    private LoginListener listener;

    /**
     * These defaults are reported when the reply has no records or the login fails: empty id and
     * name, with success "0".
     */
    private String userId = "", name = "", success = "0", message = "";

    //constructor to get basic data needed to run
    public LoginTask(LoginListener listener, RequestBody source) {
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
                success = obj.getString("success");
                // The user id and name are read only when success is exactly "1"; any other value,
                // such as "0", leaves them empty.
                if (success.equals("1")) {
                    userId = obj.getString("user_id");
                    name = obj.getString("name");
                }
                // MSG is read for every record, so with several records the last one's status and
                // message win.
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
        listener.onLoginResult(result, success, message, userId, name);
        super.onPostExecute(result);
    }
}
