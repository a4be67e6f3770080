/*
 * A start hook and a result hook with three strings; LoginActivity dismisses its dialog on the
 * result and moves on.
 */
package app.remote.interfaces;

public interface FavoriteCallback {

    void onStart();

    void onResult(String result, String status, String message);
}
