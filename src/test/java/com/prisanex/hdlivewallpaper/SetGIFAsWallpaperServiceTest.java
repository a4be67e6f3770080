package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.prisanex.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetGIFAsWallpaperServiceTest.GifMovie.class)
public class SetGIFAsWallpaperServiceTest {

    /** Robolectric has no decoder behind Movie: this one yields a Movie for whatever ImageIO reads as an image. */
    @Implements(Movie.class)
    public static class GifMovie {
        @Implementation
        protected static Movie decodeStream(InputStream in) throws IOException {
            return ImageIO.read(in) == null ? null
                    : ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
    }

    @Test
    public void theEngineStartsOnTheSavedGif() throws Exception {
        setGif("pulse.gif", "/images/gif_pulse.gif");
        SetGIFAsWallpaperService service = Robolectric.setupService(SetGIFAsWallpaperService.class);
        SetGIFAsWallpaperService.GifEngine engine = (SetGIFAsWallpaperService.GifEngine) service.onCreateEngine();
        engine.onVisibilityChanged(true);
        Movie first = engine.movie;
        assertNotNull(first);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        assertEquals(SystemClock.uptimeMillis() + 40, looper.getNextScheduledTaskTime().toMillis());

        // Hidden, it stops drawing; shown again, it keeps the GIF it has unless another was set meanwhile.
        engine.onVisibilityChanged(false);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        engine.onVisibilityChanged(true);
        assertSame(first, engine.movie);
        setGif("wave.gif", "/images/gif_wave.gif");
        engine.onVisibilityChanged(true);
        assertNotSame(first, engine.movie);
        assertNotNull(engine.movie);
    }

    /** Writes the GIF to the app's files as GIFsDetailsActivity would and sets it as the live wallpaper. */
    private void setGif(String name, String resource) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), name);
        Files.copy(getClass().getResourceAsStream(resource), file.toPath());
        AppConfig.mediaUri = Uri.fromFile(file);
        SetGIFAsWallpaperService.setWallpaper(app);
        // The wallpaper runs long after the app's process, and its AppConfig, are gone.
        AppConfig.mediaUri = null;
    }
}
