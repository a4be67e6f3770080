/*
 * Hosts the main screen: a five-page ViewPager of home, wallpaper and category lists kept in step
 * with a bottom navigation bar. Picking a bar item moves the pager and sets the action bar title.
 * Swiping selects the matching bar item, which runs the same listener, so both paths end with
 * page, item and title in agreement. The pager and bar sit in static fields, so other classes
 * reach the most recently created ones.
 */
package app.favourite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prisanex.hdlivewallpaper.MainActivity;
import com.prisanex.hdlivewallpaper.R;

public class DashboardFragment extends Fragment {

    public static ViewPager viewPager;
    public static BottomNavigationView bottomNavigation;

    public DashboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // The child fragment manager makes the page fragments belong to this fragment.
        DashboardPagerAdapter dashboardPagerAdapter = new DashboardPagerAdapter(getChildFragmentManager());
        viewPager = v.findViewById(R.id.vp_bottom);
        viewPager.setAdapter(dashboardPagerAdapter);
        // With five pages, a limit of 5 builds every page up front and keeps each one alive, so
        // pages keep their loaded lists when the user moves away.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // keep the bottom navigation in sync with the selected page
            @Override
            public void onPageSelected(int position) {
                // Positions here must match the adapter order and the bar cases below;
                // setSelectedItemId runs navItemListener, which also sets the title.
                switch (position) {
                    case 0:
                        bottomNavigation.setSelectedItemId(R.id.nav_bottom_home);
                        break;
                    case 1:
                        bottomNavigation.setSelectedItemId(R.id.nav_bottom_latest);
                        break;
                    case 2:
                        bottomNavigation.setSelectedItemId(R.id.nav_bottom_cat);
                        break;
                    case 3:
                        bottomNavigation.setSelectedItemId(R.id.nav_bottom_popular);
                        break;
                    case 4:
                        bottomNavigation.setSelectedItemId(R.id.nav_bottom_rated);
                        break;
                }
            }
        });


        bottomNavigation = v.findViewById(R.id.navigation_bottom);
        bottomNavigation.setOnNavigationItemSelectedListener(navItemListener);

        setHasOptionsMenu(true);
        return v;
    }

    // handle nav item click
    private BottomNavigationView.OnNavigationItemSelectedListener navItemListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each known item moves the pager and retitles the action bar; true marks the item
            // selected, while false for any other id leaves the selection unchanged.
            switch (item.getItemId()) {
                case R.id.nav_bottom_home:
                    viewPager.setCurrentItem(0);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.home));
                    return true;
                case R.id.nav_bottom_latest:
                    viewPager.setCurrentItem(1);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.latest));
                    return true;
                case R.id.nav_bottom_cat:
                    viewPager.setCurrentItem(2);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.categories));
                    return true;
                case R.id.nav_bottom_popular:
                    viewPager.setCurrentItem(3);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.popular));
                    return true;
                case R.id.nav_bottom_rated:
                    viewPager.setCurrentItem(4);
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.rated));
                    return true;
            }
            return false;
        }
    };


    /**
     * Maps pager positions to pages: 1, 3 and 4 are WallpaperFragment instances made with 0, 1 and
     * 2, and any other position falls back to HomeFragment. FragmentPagerAdapter calls getItem
     * only when that page's fragment is not already in the manager.
     */
    public class DashboardPagerAdapter extends FragmentPagerAdapter {

        /**
         * The one-argument super constructor makes the pager report page visibility through
         * setUserVisibleHint, which CategoriesFragment relies on to start its load.
         */
        DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return WallpaperFragment.newInstance(0);
                case 2:
                    return new CategoriesFragment();
                case 3:
                    return WallpaperFragment.newInstance(1);
                case 4:
                    return WallpaperFragment.newInstance(2);
                default:
                    return new HomeFragment();
            }
        }

        @Override
        public int getCount() {
            // Five pages, matching getItem's cases and the five bar items.
            return 5;
        }
    }
}
