/*
 * Runs SplashActivity under Robolectric against an ApiServer on launch.port, then follows the
 * chain of screens. After each setup it idles the main looper until an in-app activity is started,
 * prints the current activity's visible view tree, and builds the next activity from the captured
 * intent. It stops when no such activity starts within SCREEN_WAIT_MS or after MAX_SCREENS
 * screens. The AppConfig URLs are pointed at the server before the first activity, and
 * try-with-resources closes the server at the end.
 */
package com.prisanex.hdlivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisanex.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import server.ApiServer;

/**
 * Starts the app under Robolectric against the stand-in web API, follows each activity it starts
 * and prints what each screen shows. Not a test (surefire's default includes skip the name):
 *   mvn -q test-compile exec:exec@launch [-Dlaunch.port=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final int MAX_SCREENS = 4;
    private static final long SCREEN_WAIT_MS = 10_000;

    public static void main(String[] args) {
        // JUnitCore runs the class so the Robolectric runner prepares the Android environment;
        // each failure's trace is printed and any failure gives exit code 1.
        Result r = new JUnitCore().run(Launch.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads the system property and falls back to 8080 when it is absent or
        // not a number.
        int port = Integer.getInteger("launch.port", 8080);
        try (ApiServer server = new ApiServer(port)) {
            // Both URLs are set before SplashActivity is built, so its first requests already go
            // to this server.
            AppConfig.serverUrl = server.url();
            AppConfig.imageBaseUrl = server.imageBaseUrl();
            System.out.println("stand-in server: " + server.url());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
            for (int shown = 1; ; shown++) {
                Intent next = waitForNextActivity();
                Activity activity = screen.get();
                System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
                dump(activity.getWindow().getDecorView(), "  ");
                // A null intent means nothing started within the wait; the current screen is still
                // printed before the loop ends.
                if (next == null || shown == MAX_SCREENS) {
                    System.out.println(next == null ? "(no further screen started)" : "(stopped after " + shown + " screens)");
                    break;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Follows a real transition: the old screen pauses before the new one is set up,
                // then stops. It is destroyed only if it called finish, so a screen left on the
                // back stack stays alive.
                ActivityController<? extends Activity> previous = screen.pause();
                screen = Robolectric.buildActivity(type, next).setup();
                previous.stop();
                if (previous.get().isFinishing()) previous.destroy();
            }
        }
    }

    /** Idles the main looper while the screen's tasks do real HTTP; the next activity started, or null. */
    private static Intent waitForNextActivity() throws InterruptedException {
        // Up to 10 000 ms, in 100 ms steps of looper time.
        long end = System.currentTimeMillis() + SCREEN_WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Implicit intents have no component; they are logged and the wait goes on.
            if (next != null && next.getComponent() != null) return next;
            if (next != null) System.out.println("  (started outside the app: " + next + ")");
            // The short real sleep gives background HTTP threads time between looper steps.
            Thread.sleep(20);
        }
        return null;
    }

    private static void dump(View v, String indent) {
        // A view that is not visible is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() != View.NO_ID ? " #" + idName(v) : "";
        String text = "";
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            text = " \"" + tv.getText() + "\"";
            // An empty text field prints its hint instead.
            if (tv.getText().length() == 0 && tv.getHint() != null) text += " hint \"" + tv.getHint() + "\"";
        }
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * getResourceEntryName throws for ids with no resource entry, such as generated ones, so those
     * print as hex.
     */
    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }
}
