/*
 * Declares a start hook and a result hook that carries status strings, a message and the user's
 * id, name, email and auth id.
 */
package app.remote.callback;

public interface FullUserCallback {

    void onStart();

    void onResult(String result, String status, String message, String userId, String name, String email, String authId);
}
