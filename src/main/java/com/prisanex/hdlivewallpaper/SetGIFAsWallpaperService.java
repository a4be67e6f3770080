/*
 * Plays a GIF as the live wallpaper. setWallpaper stores the GIF's uri through DisplayHelper and
 * opens the system preview for this service. Each GifEngine reads that stored uri, decodes it with
 * the content resolver into a Movie, and runs a frame loop on a Handler while it is visible. Each
 * frame picks a time from the elapsed time modulo the GIF's duration, then draws it scaled to fit
 * and centred on black. Becoming visible reloads the GIF only if the stored uri has changed and
 * restarts the loop; hiding the wallpaper or destroying its surface or engine cancels the queued
 * frame.
 */
package com.prisanex.hdlivewallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.DisplayHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Live wallpaper that plays the GIF saved last (its content uri is kept in DisplayHelper, since
 * AppConfig does not outlive the process).
 */
public class SetGIFAsWallpaperService extends WallpaperService {

    /**
     * Delay between two frames, in milliseconds.
     */
    private static final int FRAME_DELAY = 40;

    /**
     * Stores AppConfig.mediaUri and opens the system's live wallpaper preview for this service.
     */
    public static void setWallpaper(Context context) {
        // Stored before the preview opens, because the engine reads the uri when it is built and
        // again each time it becomes visible.
        new DisplayHelper(context).setGifUri(String.valueOf(AppConfig.mediaUri));

        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context, SetGIFAsWallpaperService.class));
        // A context that is not an Activity can only start an activity with this flag, so
        // setWallpaper works from any context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public Engine onCreateEngine() {
        // Every call builds a new engine, so a preview and the installed wallpaper each keep their
        // own movie, start time and frame loop.
        return new GifEngine();
    }

    class GifEngine extends Engine {

        /**
         * Null means there is nothing to draw, and drawFrame then ends the loop without posting
         * another frame.
         */
        Movie movie;
        private String gifUri;
        private boolean visible;
        /**
         * 0 means playback has not started; the first frame drawn after a load sets it to the
         * current uptime.
         */
        private long startTime;
        private final Handler handler = new Handler();
        /**
         * The same Runnable instance is posted and removed each time, so removeCallbacks cancels
         * exactly the pending frame.
         */
        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };

        GifEngine() {
            loadMovie();
        }

        /**
         * Decodes the stored GIF, unless it is the one already loaded.
         */
        private void loadMovie() {
            String uri = new DisplayHelper(SetGIFAsWallpaperService.this).getGifUri();
            // The same uri means the same GIF, so the decode is skipped and startTime is kept,
            // letting playback continue where it was.
            if (gifUri != null && gifUri.equals(uri))
                return;
            gifUri = uri;
            movie = null;
            // Resetting to 0 makes a newly loaded GIF start from its first frame.
            startTime = 0;
            try {
                InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
                movie = Movie.decodeStream(new BufferedInputStream(in));
                in.close();
            } catch (Exception e) {
                // gifUri has already been updated, so a failed uri is not decoded again; movie
                // stays null until a different uri is stored.
                e.printStackTrace();
            }
        }

        private void drawFrame() {
            // Dropping the queued frame first keeps at most one frame pending, even when drawFrame
            // is also called from onVisibilityChanged or onSurfaceChanged.
            handler.removeCallbacks(drawFrame);
            // Returning without posting stops the loop; onVisibilityChanged(true) starts it again.
            if (!visible || movie == null)
                return;

            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    long now = SystemClock.uptimeMillis();
                    if (startTime == 0)
                        startTime = now;
                    int duration = movie.duration();
                    // Example: with a duration of 1000 ms and 2350 ms elapsed, setTime(350). A
                    // duration of 0 would make the modulo divide by zero, so frame time 0 is used
                    // instead.
                    movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);

                    // Scaled to fit the screen and centred.
                    float scale = Math.min((float) canvas.getWidth() / movie.width(),
                            (float) canvas.getHeight() / movie.height());
                    // Black fills the bands left beside or above the GIF when its aspect ratio
                    // differs from the screen's.
                    canvas.drawColor(Color.BLACK);
                    canvas.save();
                    // Example: a 1080x1920 canvas and a 480x270 GIF give min(2.25, 7.11) = 2.25,
                    // so the GIF is drawn 1080x607.5 and shifted by (0, 656.25).
                    canvas.translate((canvas.getWidth() - movie.width() * scale) / 2,
                            (canvas.getHeight() - movie.height() * scale) / 2);
                    canvas.scale(scale, scale);
                    movie.draw(canvas, 0, 0);
                    // restore undoes the translate and scale before the canvas is posted.
                    canvas.restore();
                }
            } finally {
                // Unlocking in finally releases the surface even if drawing throws.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
            // A 40 ms delay gives about 25 frames a second.
            handler.postDelayed(drawFrame, FRAME_DELAY);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                loadMovie();
                drawFrame();
            } else {
                handler.removeCallbacks(drawFrame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // A size change redraws at once so the scale is worked out for the new size; drawFrame
            // returns early if the engine is not visible.
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag makes any later drawFrame call return before it locks a surface
            // that is gone.
            visible = false;
            handler.removeCallbacks(drawFrame);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            visible = false;
            handler.removeCallbacks(drawFrame);
            super.onDestroy();
        }
    }
}
