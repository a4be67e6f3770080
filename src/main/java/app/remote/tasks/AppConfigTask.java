/*
 * Downloads the remote app configuration and copies it into static fields of AppConfig, then
 * reports to a StatusListener: onStart before the request, and onConfigLoaded afterwards with the
 * transport result, the server's success flag and its message. Values are written into AppConfig
 * field by field on the worker thread, and the AppInfo record is built from the same entry. Other
 * code reading AppConfig therefore sees server values once this task has parsed them.
 */
package app.remote.tasks;

import android.os.AsyncTask;

import okhttp3.RequestBody;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.HttpUtil;

import app.remote.interfaces.StatusListener;
import app.remote.items.AppInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfigTask extends AsyncTask<String, String, String> {

    private RequestBody source;
    private StatusListener listener;

    /**
     * Set only by a record that carries a success key; otherwise they stay "0" and "", so
     * onConfigLoaded can get result "1" together with success "0".
     */
    private String success = "0", message = "";

    //constructor to get basic data needed to run
    public AppConfigTask(StatusListener listener, RequestBody source) {
        this.listener = listener;
        this.source = source;
    }

    //triggered when task is preparing
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts on a worker thread.
        listener.onStart();
        super.onPreExecute();
    }

    //fetch data from background server and send to client when completed
    @Override
    protected String doInBackground(String... params) {
        try {
            // Any exception from the request, the parsing, a missing key or a bad number ends up
            // in the catch and yields "0".
            String json = HttpUtil.postRequest(AppConfig.serverUrl, source);
            final JSONObject rootObj = new JSONObject(json);
            // Without an HD_WALLPAPER key nothing changes and the task still returns "1".
            if (rootObj.has("HD_WALLPAPER")) {
                JSONArray recordlist = rootObj.getJSONArray("HD_WALLPAPER");
                for (int i = 0; i < recordlist.length(); i++) {
                    JSONObject obj = recordlist.getJSONObject(i);
                    // Records without success hold configuration, and each one overwrites the
                    // AppConfig fields, so with several records the last one wins.
                    if (!obj.has("success")) {
                        String appName     = obj.getString("app_name");
                        String appLogo    = obj.getString("app_logo");
                        String description = obj.getString("app_description");
                        String version     = obj.getString("app_version");
                        String author      = obj.getString("app_author");
                        String contact     = obj.getString("app_contact");
                        String email       = obj.getString("app_email");
                        String website     = obj.getString("app_website");
                        String privacy     = obj.getString("app_privacy_policy");
                        String developedBy = obj.getString("app_developed_by");
                        AppConfig.adBannerId = obj.getString("banner_ad_id");
                        AppConfig.adInterstitialId = obj.getString("interstital_ad_id");
                        AppConfig.adNativeId = obj.getString("admob_native_ad_id");
                        // parseBoolean is true only for "true" in any letter case; "1" or "" turn
                        // the setting off, and the call never throws.
                        AppConfig.isBannerAd = Boolean.parseBoolean(obj.getString("banner_ad"));
                        AppConfig.isInterstitialAd = Boolean.parseBoolean(obj.getString("interstital_ad"));
                        AppConfig.isNativeAd = Boolean.parseBoolean(obj.getString("admob_nathive_ad"));
                        AppConfig.publisherId = obj.getString("publisher_id");
                        // An empty count keeps the previous value, and "3" sets 3. A value like
                        // "abc" throws, which leaves every field assigned above already changed.
                        if (!obj.getString("interstital_ad_click").equals("")) {
                            AppConfig.interstitialAdClickCount = Integer.parseInt(obj.getString("interstital_ad_click"));
                        }
                        if (!obj.getString("admob_native_ad_click").equals("")) {
                            AppConfig.nativeAdClickCount = Integer.parseInt(obj.getString("admob_native_ad_click"));
                        }
                        AppConfig.fbBannerId = obj.getString("facebook_banner_ad_id");
                        AppConfig.fbInterstitialId = obj.getString("facebook_interstital_ad_id");
                        AppConfig.fbNativeId = obj.getString("facebook_native_ad_id");
                        AppConfig.isFbBannerAd = Boolean.parseBoolean(obj.getString("facebook_banner_ad"));
                        AppConfig.isFbInterstitialAd = Boolean.parseBoolean(obj.getString("facebook_interstital_ad"));
                        AppConfig.isFbNativeAd = Boolean.parseBoolean(obj.getString("facebook_native_ad"));
                        if (!obj.getString("facebook_interstital_ad_click").equals("")) {
                            AppConfig.fbInterstitialAdClickCount = Integer.parseInt(obj.getString("facebook_interstital_ad_click"));
                        }
                        if (!obj.getString("facebook_native_ad_click").equals("")) {
                            AppConfig.fbNativeAdClickCount = Integer.parseInt(obj.getString("facebook_native_ad_click"));
                        }
                        AppConfig.isGifEnabled = Boolean.parseBoolean(obj.getString("gif_on_off"));
                        AppConfig.isPortraitEnabled = Boolean.parseBoolean(obj.getString("portrait"));
                        AppConfig.isLandscapeEnabled = Boolean.parseBoolean(obj.getString("landscape"));
                        AppConfig.isSquareEnabled = Boolean.parseBoolean(obj.getString("square"));
                        AppConfig.packageName = obj.getString("package_name");
                        // getBoolean, unlike the parseBoolean calls above, throws when the value
                        // cannot be read as a boolean.
                        AppConfig.isAppUpdate = obj.getBoolean("app_update_status");
                        AppConfig.appNewVersion = obj.getString("app_new_version");
                        AppConfig.appUpdateDesc = obj.getString("app_update_desc");
                        AppConfig.appRedirectUrl = obj.getString("app_redirect_url");
                        AppConfig.isAppUpdateCancel = obj.getBoolean("cancel_update_status");
                        // AppInfo is replaced only if every key above was present and valid.
                        AppConfig.appInfo = new AppInfo(appName, appLogo, description, version, author, contact, email, website, privacy, developedBy);
                    } else {
                        // A status record does not stop the loop, so records after it are still
                        // applied.
                        success = obj.getString("success");
                        message = obj.getString("MSG");
                    }
                }
            }
            // "1" means the response was fetched and parsed without an exception, not that the
            // server accepted the request.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    //trigger when task completed
    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread; success and message come from fields that were filled on the
        // worker thread.
        listener.onConfigLoaded(result, success, message);
        super.onPostExecute(result);
    }
}
