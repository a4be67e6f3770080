/*
 * Declares a start hook and a result hook carrying a result string, a message and a float rate.
 */
package app.remote.interfaces;

public interface RateListener {

    void onStart();

    void onRateLoaded(String result, String message, float rate);
}
