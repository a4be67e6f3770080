/*
 * RateSubmitTask calls onStart before posting, then onEnd with "true" or "false", the message and
 * the average.
 */
package app.remote.interfaces;

public interface RateSubmitListener {

    void onStart();

    void onEnd(String result, String message, float rate);
}
