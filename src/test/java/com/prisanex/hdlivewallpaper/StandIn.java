package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.utils.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.remote.items.Wallpaper;
import app.remote.model.UserInfo;
import server.ApiServer;

/** Starts the stand-in web API for one test, points the app at it and resets the app's shared state. */
public class StandIn extends ExternalResource {
    public ApiServer server;
    private HttpServer canned;

    @Override
    protected void before() throws Exception {
        server = new ApiServer(0);
        AppConfig.serverUrl = server.url();
        AppConfig.imageBaseUrl = server.imageBaseUrl();
        AppConfig.isLogged = false;
        AppConfig.currentUser = new UserInfo("", "", "", "", "", "");
        AppConfig.searchQuery = "";
        AppConfig.gifList.clear();
        AppConfig.detailWallpapers.clear();
        AppConfig.colorList.clear();
    }

    @Override
    protected void after() {
        server.close();
        if (canned != null) canned.stop(0);
    }

    /** Points the app at a server that answers every request with this body (for replies the stand-in never gives). */
    public void answerAll(String body) throws IOException {
        canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        canned.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        canned.start();
        AppConfig.serverUrl = "http://127.0.0.1:" + canned.getAddress().getPort() + "/api.php";
    }

    /** Signs in the stand-in's known user without going through the login screen. */
    public static void signIn() {
        AppConfig.currentUser = new UserInfo("1", "Demo User", "demo@example.com", "123", "", "normal");
        AppConfig.isLogged = true;
    }

    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper while tasks do real HTTP, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Starts MainActivity and waits until its Home page has shown what it loaded. */
    public static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.ll_main_home).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The texts of the TextView textId in the list's laid-out rows, top to bottom (rows without one are skipped). */
    private static List<String> texts(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** Waits until the list's laid-out rows show exactly these texts (textId), top to bottom. */
    public static void assertShows(RecyclerView list, int textId, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        try {
            waitFor(() -> texts(list, textId).equals(want));
        } catch (AssertionError timedOut) {
            assertEquals(want, texts(list, textId));
        }
    }

    /** A cached wallpaper as the cache and the lists need it (its image a bare file name). */
    public static Wallpaper wallpaper(String id, String category, String type, String views, String colors) {
        return new Wallpaper(id, "", category, "w.png", "w.png", colors, views, "0", "0", "0", "", type, false);
    }

    /** The spinner of the list's footer row (which must be laid out). */
    public static View footer(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.progressBar);
    }

    /** A finger's tap on the list's row at this adapter position (which must be laid out). */
    public static void tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
