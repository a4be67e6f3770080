/*
 * Declares a start hook and a result hook that carries result, status and message strings.
 */
package app.remote.interfaces;

public interface StatusListener {

    void onStart();

    void onConfigLoaded(String result, String status, String message);
}
