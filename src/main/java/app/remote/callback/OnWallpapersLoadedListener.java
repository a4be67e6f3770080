/*
 * Declares a start hook and a result hook that carries status strings, a message, a list of
 * Wallpaper objects and a total count.
 */
package app.remote.callback;

import java.util.ArrayList;

import app.remote.items.Wallpaper;

public interface OnWallpapersLoadedListener {

    void onStart();

    void onResult(String result, String status, String message, ArrayList<Wallpaper> wallpapers, int total);
}
