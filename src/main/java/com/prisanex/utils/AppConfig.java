/*
 * Holds the app's shared state in mutable static fields that any screen reads and writes directly,
 * with no locking or change notification. The fields start at defaults, and code elsewhere
 * replaces them: AppInitializer.loadAboutDetails swaps in a new appInfo, and AppHelper reads the
 * ad flags, click counts, image base URL and update settings each time it runs.
 */
package com.prisanex.utils;

import android.net.Uri;

import java.util.ArrayList;

import app.remote.items.AppInfo;
import app.remote.items.ColorTag;
import app.remote.items.Wallpaper;
import app.remote.items.WallpaperItem;
import app.remote.model.UserInfo;

/**
 * App-wide settings and state. Most values come from get_app_details; the defaults work without it.
 */
public class AppConfig {

    public static String serverUrl = "http://127.0.0.1:8080/api.php";
    /**
     * AppHelper.getImageUrl puts this before any image name that is not already a full http or
     * https URL.
     */
    public static String imageBaseUrl = "http://127.0.0.1:8080/images/";

    public static String adBannerId = "", adInterstitialId = "", adNativeId = "", publisherId = "";
    public static boolean isBannerAd = false, isInterstitialAd = false, isNativeAd = false;
    /**
     * AppHelper.handleItemClick shows an interstitial when the click count is a multiple of
     * interstitialAdClickCount, so that value must stay above zero.
     */
    public static int interstitialAdClickCount = 5, nativeAdClickCount = 12;

    public static String fbBannerId = "", fbInterstitialId = "", fbNativeId = "";
    public static boolean isFbBannerAd = false, isFbInterstitialAd = false, isFbNativeAd = false;
    public static int fbInterstitialAdClickCount = 5, fbNativeAdClickCount = 12;

    public static boolean isGifEnabled = true, isPortraitEnabled = true, isLandscapeEnabled = true, isSquareEnabled = true;

    public static String packageName = "", appNewVersion = "", appUpdateDesc = "", appRedirectUrl = "";
    /**
     * isAppUpdateCancel decides whether the update dialog can be dismissed and whether it gets a
     * Cancel button.
     */
    public static boolean isAppUpdate = false, isAppUpdateCancel = false;

    public static AppInfo appInfo = new AppInfo("", "", "", "", "", "", "", "", "", "");

    public static int columnWidth, columnHeight;

    public static UserInfo currentUser = new UserInfo("", "", "", "", "", "");
    public static boolean isLogged = false;

    public static String searchQuery = "";

    // The lists the detail screens page through.
    public static ArrayList<WallpaperItem> gifList = new ArrayList<>();
    public static ArrayList<Wallpaper> detailWallpapers = new ArrayList<>();

    public static ArrayList<ColorTag> colorList = new ArrayList<>();
    public static boolean colorsEnabled = true;

    public static Uri mediaUri;
    public static boolean refreshFlag;
}
