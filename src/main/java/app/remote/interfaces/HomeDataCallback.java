/*
 * A start hook and one result hook carrying a result string and six lists together: four lists of
 * Wallpaper objects (featured, latest, popular and recent), categories and colour tags. Nothing is
 * passed separately, so every list arrives in the same call.
 */
package app.remote.interfaces;

import java.util.ArrayList;

import app.remote.items.Category;
import app.remote.items.ColorTag;
import app.remote.items.Wallpaper;

public interface HomeDataCallback {

    void onStart();

    void onHomeLoaded(String result, ArrayList<Wallpaper> featured, ArrayList<Wallpaper> latest, ArrayList<Wallpaper> popular,
                      ArrayList<Wallpaper> recent, ArrayList<Category> categories, ArrayList<ColorTag> colors);
}
