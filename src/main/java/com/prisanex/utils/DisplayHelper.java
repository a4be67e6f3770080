/*
 * Reads and writes the app's settings and saved login in one private SharedPreferences file. Every
 * setter edits and then calls apply(), so a later getter on the same file sees the new value at
 * once while the disk write happens in the background. A key that was never written reads as its
 * default: "Portrait" for the wall type, true for first run, false for auto-login, and an empty
 * string for the login fields and the GIF URI.
 */
package com.prisanex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and the saved login, kept in the app's preferences.
 */
public class DisplayHelper {

    /**
     * Stored values live under this file name, so renaming it makes every earlier value read as
     * its default.
     */
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_WALL_TYPE = "wall_type";
    private static final String KEY_IS_FIRST = "is_first";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_AUTH_ID = "auth_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_GIF_URI = "gif_uri";

    private SharedPreferences prefs;

    public DisplayHelper(Context context) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // "Portrait", "Landscape" or "Square"
    public String getWallType() {
        return prefs.getString(KEY_WALL_TYPE, "Portrait");
    }

    public void setWallType(String wallType) {
        prefs.edit().putString(KEY_WALL_TYPE, wallType).apply();
    }

    public boolean getIsFirst() {
        // Stays true until setIsFirst(false) is saved.
        return prefs.getBoolean(KEY_IS_FIRST, true);
    }

    public void setIsFirst(boolean isFirst) {
        prefs.edit().putBoolean(KEY_IS_FIRST, isFirst).apply();
    }

    public boolean getIsAutoLogin() {
        return prefs.getBoolean(KEY_AUTO_LOGIN, false);
    }

    public void setIsAutoLogin(boolean isAutoLogin) {
        prefs.edit().putBoolean(KEY_AUTO_LOGIN, isAutoLogin).apply();
    }

    // "normal", "facebook" or "google"
    public String getLoginType() {
        // Empty when no login has been saved, which callers can test for.
        return prefs.getString(KEY_LOGIN_TYPE, "");
    }

    public String getAuthId() {
        return prefs.getString(KEY_AUTH_ID, "");
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, "");
    }

    public void setLoginDetails(String loginType, String authId, String email, String password) {
        // All four login keys go through one editor and one apply(), so a reader never sees a new
        // login type paired with an old email or password.
        prefs.edit()
                .putString(KEY_LOGIN_TYPE, loginType)
                .putString(KEY_AUTH_ID, authId)
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    // The saved GIF the live wallpaper shows.
    public String getGifUri() {
        return prefs.getString(KEY_GIF_URI, "");
    }

    public void setGifUri(String gifUri) {
        prefs.edit().putString(KEY_GIF_URI, gifUri).apply();
    }
}
