/*
 * Shows the user's favourites as a pager of one or two child pages, or a login notice when no user
 * is signed in. onCreateView chooses between the two. When a user is signed in, initViewPager
 * builds the pager and links two text tabs to it. Swiping a page and clicking a tab both go
 * through selectTab, which restyles both tabs, so the highlight follows the current page. The
 * field tabCount is shared with the inner adapter and sets how many pages the pager can show.
 */
package app.favourite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prisanex.hdlivewallpaper.R;
import com.prisanex.utils.AppConfig;

public class FavouriteTabsFragment extends Fragment {
    private TextView wallTab, gifTab;
    LinearLayout favContainer;
    /**
     * The adapter's getCount reads this on each call, so it must hold its final value before the
     * adapter is set on the pager.
     */
    private int tabCount = 2;

    private void initViewPager(View v) {
        // This runs before the adapter is created, so the pager only ever sees one page when GIFs
        // are off. Only page 0 can then be reached, and favContainer, which onCreateView assigned,
        // is hidden.
        if (!AppConfig.isGifEnabled) {
            tabCount = 1;
            favContainer.setVisibility(View.GONE);
        }

        FavouritePagerAdapter adapter = new FavouritePagerAdapter(getChildFragmentManager());
        ViewPager viewPager = v.findViewById(R.id.container_fav);
        viewPager.setAdapter(adapter);
        // With at most two pages, a limit of 3 keeps every page created once it has been built,
        // rather than destroying it on swipe.
        viewPager.setOffscreenPageLimit(3);

        wallTab = v.findViewById(R.id.tv_tab_wall);
        gifTab = v.findViewById(R.id.tv_tabs_gif);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // This keeps the tab highlight in step with swipes, which do not pass through the
                // click handlers.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        wallTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab is restyled at once. setCurrentItem then triggers onPageSelected again
                // only if the page actually changes.
                selectTab(0);
                viewPager.setCurrentItem(0);
            }
        });

        gifTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                viewPager.setCurrentItem(1);
            }
        });
    }

    /**
     * Position 0 highlights wallTab. Every other value, not just 1, highlights gifTab. getActivity
     * must be non-null, so this relies on the fragment being attached.
     */
    private void selectTab(int position) {

        switch (position) {
            case 0:
                wallTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                gifTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

                wallTab.setBackgroundResource(R.drawable.bg_tab_fav_selected);
                gifTab.setBackgroundResource(R.drawable.bg_tab_fav_unselected);
                break;
            default:
                gifTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                wallTab.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

                gifTab.setBackgroundResource(R.drawable.bg_tab_fav_selected);
                wallTab.setBackgroundResource(R.drawable.bg_tab_fav_unselected);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);

        // This is assigned before initViewPager runs, because initViewPager may hide it.
        favContainer = view.findViewById(R.id.ll_fav);

        // Without a signed-in user the pager is never set up, so wallTab and gifTab stay null and
        // selectTab is never reached.
        if (AppConfig.isLogged) {
            initViewPager(view);
        } else {
            TextView tv = view.findViewById(R.id.tv_fav_log);
            tv.setVisibility(View.VISIBLE);
            favContainer.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * An inner class, so getCount can read the enclosing fragment's tabCount.
     */
    public class FavouritePagerAdapter extends FragmentPagerAdapter {
        FavouritePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 and any unexpected position give a FavouriteGifsFragment, and page 1 gives a
            // FavouriteWallpapersFragment. A new instance is made each time the pager asks for a
            // page.
            switch (position) {
                case 0:
                    return new FavouriteGifsFragment();
                case 1:
                    return new FavouriteWallpapersFragment();
                default:
                    return new FavouriteGifsFragment();
            }
        }
    }

}
