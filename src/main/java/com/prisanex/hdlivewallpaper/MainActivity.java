/*
 * Sets up the toolbar, the drawer and a banner ad, and places DashboardFragment on first creation.
 * Drawer items either replace the container after clearing the back stack, or start an activity.
 * Back closes the drawer first, then pops back stack entries and restores the toolbar title from
 * the entry names or from the dashboard's current page, and only then falls through to the default
 * behaviour. onResume refreshes which drawer items are visible from AppConfig.
 */
package com.prisanex.hdlivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;

import app.favourite.DashboardFragment;
import app.favourite.FavouriteTabsFragment;
import app.favourite.GifTabsFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts DashboardFragment in R.id.frame_layout. Home and Categories add their own screens on top of
 * it with a back stack entry named after the title; the drawer swaps the whole container.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Titles of the DashboardFragment pages, in pager order.
     */
    private static final int[] PAGE_TITLES = {R.string.home, R.string.latest, R.string.categories,
            R.string.popular, R.string.rated};

    /**
     * Opens login, shows the banner ad and creates the window styling helpers for this screen.
     */
    AppHelper utils;
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        utils = new AppHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        toolbar.setTitle(getString(R.string.home));
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // syncState after adding the listener makes the toolbar icon match the drawer's current
        // open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Fragment items go through showFragment, which wipes any screens that Home or
                // Categories pushed on top; About and Login start another activity and leave the
                // container as it is.
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        showFragment(new DashboardFragment(), getString(R.string.home));
                        break;
                    case R.id.nav_gifs:
                        showFragment(new GifTabsFragment(), getString(R.string.gifs));
                        break;
                    case R.id.nav_favourites:
                        showFragment(new FavouriteTabsFragment(), getString(R.string.nav_favourites));
                        break;
                    case R.id.nav_about:
                        startActivity(new Intent(MainActivity.this, AboutActivity.class));
                        break;
                    case R.id.nav_login:
                        utils.openLogin();
                        break;
                }
                // The drawer closes for every item; returning true marks the item as selected.
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ll_ad_main);
        utils.showBannerAd(adLayout);

        // On recreation the FragmentManager restores the dashboard itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_layout, new DashboardFragment(), getString(R.string.home))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login from inside the app returns here, so the drawer is brought up to date each time.
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_gifs).setVisible(AppConfig.isGifEnabled);
        menu.findItem(R.id.nav_login).setVisible(!AppConfig.isLogged);
    }

    /**
     * Pops every back stack entry, then replaces the container without adding to the back stack.
     * After a drawer switch the count is 0, so Back leaves the activity instead of returning to
     * the previous screen. The pop and the commit both run later, but in that order, and the title
     * is set at once.
     */
    private void showFragment(Fragment fragment, String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.frame_layout, fragment, title)
                .commit();
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Read before popping; popBackStack is queued, so the old count also still holds for the
        // lookups below.
        int count = fragmentManager.getBackStackEntryCount();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (count > 0) {
            fragmentManager.popBackStack();
            // Back stack entries are named after their titles. Below the last one lies the
            // dashboard, whose title follows its current page.
            String title;
            // With count 3, the entry at index 1 becomes the top after the pop and supplies the
            // title. With count 1, only the dashboard remains, and its current page picks the
            // title.
            if (count > 1) {
                title = fragmentManager.getBackStackEntryAt(count - 2).getName();
            } else {
                // If the static pager is null the title falls back to page 0. A page index above 4
                // would fall outside PAGE_TITLES, so the pager's pages must match that array's
                // order and length.
                int page = DashboardFragment.viewPager != null ? DashboardFragment.viewPager.getCurrentItem() : 0;
                title = getString(PAGE_TITLES[page]);
            }
            getSupportActionBar().setTitle(title);
        } else {
            // With the drawer closed and no back stack entries, the default Back finishes the
            // activity.
            super.onBackPressed();
        }
    }
}
