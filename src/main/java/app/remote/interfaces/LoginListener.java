/*
 * LoginActivity treats both result and status equal to "1" as success.
 */
package app.remote.interfaces;

public interface LoginListener {

    void onStart();

    void onLoginResult(String result, String status, String message, String userId, String name);
}
