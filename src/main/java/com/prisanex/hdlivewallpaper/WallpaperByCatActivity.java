/*
 * Shows the wallpapers of one category by hosting a CategoryWallpapersFragment under a toolbar
 * titled with the launching intent's "cname" extra. onCreate copies the "cid", "cname" and "from"
 * extras into the fragment's arguments. The toolbar's Up button goes through onBackPressed, so
 * both exits follow one rule: a launch marked "noti" moves on to MainActivity, and any other
 * launch returns to the previous screen.
 */
package com.prisanex.hdlivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.favourite.CategoryWallpapersFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The wallpapers of one category on their own screen, as opened from a notification.
 */
public class WallpaperByCatActivity extends AppCompatActivity {

    /**
     * Launch source taken from the "from" extra in onCreate and read again in onBackPressed.
     */
    String from;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_wallpapers);

        from = getIntent().getStringExtra("from");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_cat_wall);
        toolbar.setTitle(getIntent().getStringExtra("cname"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the earlier fragment, so adding one again
        // here would stack a second list in fl_cat_wall.
        if (savedInstanceState == null) {
            Fragment fragment = new CategoryWallpapersFragment();
            Bundle args = new Bundle();
            args.putString("cid", getIntent().getStringExtra("cid"));
            args.putString("cname", getIntent().getStringExtra("cname"));
            args.putString("from", from);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_cat_wall, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification, nothing lies below this screen, so Back leads to the app.
        if ("noti".equals(from)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
