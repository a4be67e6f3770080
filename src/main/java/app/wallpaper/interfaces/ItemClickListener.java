/*
 * Callback interface whose single method receives an int list position.
 */
package app.wallpaper.interfaces;

public interface ItemClickListener {

    void onItemClick(int position);
}
