/*
 * Declares a start hook and a result hook that carries status strings, a message, a list of
 * WallpaperItem objects and a total count.
 */
package app.remote.interfaces;

import java.util.ArrayList;

import app.remote.items.WallpaperItem;

public interface WallpaperFetchListener {

    void onStart();

    void onWallpapersLoaded(String result, String status, String message, ArrayList<WallpaperItem> items, int total);
}
