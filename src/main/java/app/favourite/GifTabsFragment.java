/*
 * Shows a row of three text tabs above a ViewPager that holds one WallpaperListFragment for each
 * tab. The tab highlight and the pager stay in step in both directions. Clicking a tab calls
 * selectTab and moves the pager, and a swipe reaches selectTab through onPageSelected. The options
 * menu gets a search action, and a submitted query is stored in AppConfig.searchQuery before
 * SearchGIFActivity is started.
 */
package app.favourite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prisanex.hdlivewallpaper.R;
import com.prisanex.hdlivewallpaper.SearchGIFActivity;
import com.prisanex.utils.AppConfig;

public class GifTabsFragment extends Fragment {

    private TextView latestTab, popularTab, ratedTab;
    private ViewPager tabPager;

    /**
     * Handles only submits; typing in the SearchView does nothing here.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves text changes to the SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // The query goes to SearchGIFActivity through the static AppConfig.searchQuery, not as
            // an Intent extra. It has to be set before startActivity.
            AppConfig.searchQuery = s;

            Intent intent = new Intent(getActivity(), SearchGIFActivity.class);
            startActivity(intent);

            // Returning true tells the SearchView that this listener handled the submit.
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so after inflation the search item is the only
        // entry this fragment adds.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        // COLLAPSE_ACTION_VIEW makes the item expand into its action view when tapped and collapse
        // back to an icon afterwards.
        menu.findItem(R.id.menu_search).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
        );

        // The cast needs the item's action view to be an androidx SearchView; any other type
        // throws ClassCastException here.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif, container, false);

        // The child fragment manager nests the three pages inside this fragment's lifecycle rather
        // than the activity's.
        GifPagerAdapter pagerAdapter = new GifPagerAdapter(getChildFragmentManager());

        latestTab = view.findViewById(R.id.tv_gif_latest);
        popularTab = view.findViewById(R.id.tv_gif_popular);
        ratedTab = view.findViewById(R.id.tv_gif_rated);

        tabPager = view.findViewById(R.id.container_gifs);
        tabPager.setAdapter(pagerAdapter);
        // With only three pages, a limit of 3 keeps every page alive, so moving between tabs never
        // destroys a list and reloads it.
        tabPager.setOffscreenPageLimit(3);

        // Matches the highlight to the pager's starting page, 0.
        selectTab(0);

        latestTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
                // When the page actually changes, setCurrentItem also fires onPageSelected, which
                // calls selectTab again with the same index; that call only reapplies the same
                // colours.
                tabPager.setCurrentItem(0);
            }
        });

        popularTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                tabPager.setCurrentItem(1);
            }
        });

        ratedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
                tabPager.setCurrentItem(2);
            }
        });

        tabPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the highlight in step when the user swipes instead of tapping a tab.
                selectTab(i);
            }
        });

        // Without this call the framework never calls onCreateOptionsMenu, and the search action
        // does not appear.
        this.setHasOptionsMenu(true);

        return view;
    }

    /**
     * Gives the chosen tab the accent colour and the selected background, and gives the other two
     * white text and the plain background. Any position other than 0 or 1 falls to the default
     * branch and highlights the rated tab.
     */
    private void selectTab(int position) {
        switch (position) {
            case 0:
                latestTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                popularTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                ratedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

                latestTab.setBackgroundResource(R.drawable.bg_tab_gifs_selected);
                popularTab.setBackgroundResource(R.drawable.bg_tab_gifs);
                ratedTab.setBackgroundResource(R.drawable.bg_tab_gifs);
                break;
            case 1:
                popularTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                latestTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                ratedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

                popularTab.setBackgroundResource(R.drawable.bg_tab_gifs_selected);
                latestTab.setBackgroundResource(R.drawable.bg_tab_gifs);
                ratedTab.setBackgroundResource(R.drawable.bg_tab_gifs);
                break;
            default:
                ratedTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                popularTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                latestTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

                ratedTab.setBackgroundResource(R.drawable.bg_tab_gifs_selected);
                popularTab.setBackgroundResource(R.drawable.bg_tab_gifs);
                latestTab.setBackgroundResource(R.drawable.bg_tab_gifs);
                break;
        }
    }

    /**
     * Maps pager position to list category: 0 is latest, 1 is most viewed, 2 is most rated. These
     * match the switch in WallpaperListFragment.loadWallpapers.
     */
    public class GifPagerAdapter extends FragmentPagerAdapter {

        GifPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when its manager has no fragment for that
            // position yet, so each page is normally created once.
            return WallpaperListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Has to match the three tab views and the indices that selectTab handles.
            return 3;
        }
    }
}
