package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.utils.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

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

    /** Taps the list's shown item at index, as a finger would (for lists that take taps through a touch listener). */
    public static void tapItem(RecyclerView list, int index) {
        View item = list.getChildAt(index);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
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
}
