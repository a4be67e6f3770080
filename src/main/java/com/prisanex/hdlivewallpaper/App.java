package com.prisanex.hdlivewallpaper;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.prisanex.utils.AppInitializer;
import com.squareup.picasso.Picasso;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // set already by an earlier Application in this process (tests start one per test)
        }
        new AppInitializer(this).init();
    }
}
