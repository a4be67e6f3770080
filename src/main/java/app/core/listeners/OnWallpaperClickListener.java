/*
 * Click callback given to AppHelper, carrying a position and a type string.
 */
package app.core.listeners;

public interface OnWallpaperClickListener {

    void onClick(int position, String type);
}
