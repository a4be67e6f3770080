/*
 * Drives a home screen that shows a featured pager, horizontal strips of recent, latest and
 * popular wallpapers and of categories, a wall-type toggle button and a search menu. onCreateView
 * wires the views and listeners, settles the current wall type from the AppConfig flags, then
 * calls updateLayoutSizes and loadHomeData. loadHomeData fills the five list fields either through
 * HomeDataTask, whose callback clears them on start and appends the results, or straight from the
 * local helper when no network is available; both paths end in setupAdapters, which rebuilds the
 * adapters and calls updateSectionVisibility. Item taps go to AppHelper.handleItemClick with a
 * position and a type string, and the OnWallpaperClickListener given to that helper switches on
 * the same strings to open the detail screen or push a category fragment. Toggling the wall type
 * flags sibling dashboard pages for reload and repeats the size and load steps.
 */
package app.favourite;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;
import com.prisanex.hdlivewallpaper.MainActivity;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.hdlivewallpaper.SearchWallActivity;
import com.prisanex.hdlivewallpaper.WallPaperDetailsActivity;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.DisplayHelper;
import com.prisanex.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import jp.wasabeef.recyclerview.adapters.SlideInRightAnimationAdapter;

import app.adapter.CategoryAdapter;
import app.adapter.HomeAdapter;
import app.remote.interfaces.FavoriteCallback;
import app.remote.interfaces.HomeDataCallback;
import app.wallpaper.interfaces.ItemClickListener;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.items.Category;
import app.remote.items.ColorTag;
import app.remote.items.Wallpaper;
import app.remote.tasks.StatusTask;
import app.remote.tasks.HomeDataTask;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
    /**
     * The online path of loadHomeData clears and appends to these lists in place, while the
     * offline path assigns new list objects; setupAdapters hands adapters whatever lists the
     * fields hold at that moment. The featured list feeds the pager and the others feed the
     * strips; the four wallpaper lists are copied into AppConfig.detailWallpapers when one of
     * their items is tapped.
     */
    private ArrayList<Wallpaper> recentList, latestList, popularList, featuredList;
    private ArrayList<Category> categoryList;

    private LinearLayout recentSection, latestSection, popularSection, categorySection;
    private Button recentAllButton, popularAllButton, latestAllButton, categoryAllButton;

    private HomeAdapter recentAdapter, latestAdapter, popularAdapter;
    private CategoryAdapter categoryAdapter;

    private RecyclerView recentRecycler, latestRecycler, popularRecycler, categoryRecycler;
    private View recentView, latestView, popularView;
    /**
     * Created and initialised in onCreateView; it serves the list reads when no network is
     * available, supplies the recent IDs sent with the online request, and stores a favourite
     * after the server answers.
     */
    private AppInitializer dbHelper;
    /**
     * Holds the current wall type string, which selects sizes, request parameters, the icon and
     * the hint; the literals compared against it are Portrait, Landscape and Square, and it
     * becomes an empty string when no type is enabled.
     */
    private DisplayHelper orientationPrefs;

    private FloatingActionButton wallTypeFab;
    private EnchantedViewPager featuredPager;
    /**
     * Created on the first setupAdapters call and kept afterwards, so later reloads only notify it
     * instead of giving the pager a new adapter.
     */
    private HomePagerAdapter featuredPagerAdapter;
    private LinearLayout mainLayout;
    private CircularProgressBar progressBar;
    /**
     * True when at most one wall type is enabled; the toggle button is then hidden and no hint is
     * scheduled.
     */
    private Boolean singleOrientation = false;

    /**
     * The most recently built hint overlay, if any; dismissShowcase hides it before navigation or
     * a type change.
     */
    private ShowcaseView showcaseView;

    private AppHelper wallpaperController;

    /**
     * Search submits pass the query through a shared static field: it is stored in
     * AppConfig.searchQuery and the search activity is started with no extras. Returning false on
     * text change leaves typing to the SearchView's default handling, while returning true on
     * submit marks the query as handled.
     */
    private SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            AppConfig.searchQuery = query;
            Intent intent = new Intent(getActivity(), SearchWallActivity.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Called only because setHasOptionsMenu(true) is set at the end of onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first drops any items already inflated by the host, so the menu holds just the
        // search item, shown in the bar when there is room and collapsing its search view.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The same listener instance is attached each time the menu is recreated.
        SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        mSearchView.setOnQueryTextListener(searchQueryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as the fragment host adds the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        // init() runs here, before loadHomeData at the end of this method reads recent IDs or
        // offline lists from the helper.
        dbHelper = new AppInitializer(getActivity());
        dbHelper.init();
        orientationPrefs = new DisplayHelper(getActivity());
        // Initialize wallpaper controller
        wallpaperController = new AppHelper(getActivity(), new OnWallpaperClickListener() {
            @Override
            public void onClick(int position, String type) {
                // Any open hint overlay is closed first so it does not stay over the next screen.
                dismissShowcase();
                // The type string picks the source list. The four wallpaper cases clear the shared
                // AppConfig.detailWallpapers, so no earlier list's items remain, copy in their
                // whole list and pass the tapped index as pos; tapping the third latest wallpaper
                // sends pos 2 with the latest list, and page is 0 in every case. An unknown type
                // does nothing.
                switch (type) {
                    case "recent":
                        Intent intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        AppConfig.detailWallpapers.clear();
                        AppConfig.detailWallpapers.addAll(recentList);
                        intent.putExtra("pos", position);
                        intent.putExtra("page", 0);
                        startActivity(intent);
                        break;
                    case "latest":
                        Intent intent1 = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        AppConfig.detailWallpapers.clear();
                        AppConfig.detailWallpapers.addAll(latestList);
                        intent1.putExtra("pos", position);
                        intent1.putExtra("page", 0);
                        startActivity(intent1);
                        break;
                    case "popular":
                        Intent intent2 = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        AppConfig.detailWallpapers.clear();
                        AppConfig.detailWallpapers.addAll(popularList);
                        intent2.putExtra("pos", position);
                        intent2.putExtra("page", 0);
                        startActivity(intent2);
                        break;
                    case "featured":
                        Intent intent3 = new Intent(getActivity(), WallPaperDetailsActivity.class);
                        AppConfig.detailWallpapers.clear();
                        AppConfig.detailWallpapers.addAll(featuredList);
                        intent3.putExtra("pos", position);
                        intent3.putExtra("page", 0);
                        startActivity(intent3);
                        break;
                    // Reads the id and name from categoryList at the tapped position, so that list
                    // must still match what the strip shows. It hides the parent fragment rather
                    // than this one and adds the new fragment into frame_layout on the back stack
                    // under the category name, so Back reverses both the hide and the add; the
                    // action bar title is set to the name as well.
                    case "cat":
                        Fragment fragment = new CategoryWallpapersFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", categoryList.get(position).getId());
                        bundle.putString("cname", categoryList.get(position).getName());
                        bundle.putString("from", "");
                        fragment.setArguments(bundle);
                        FragmentTransaction fragmentTransaction = getParentFragment().getFragmentManager().beginTransaction();
                        fragmentTransaction.hide(HomeFragment.this.getParentFragment());
                        fragmentTransaction.add(R.id.frame_layout, fragment, categoryList.get(position).getName());
                        fragmentTransaction.addToBackStack(categoryList.get(position).getName());
                        fragmentTransaction.commit();
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(categoryList.get(position).getName());
                        break;
                }
            }
        });
        // Initialize lists
        featuredList = new ArrayList();
        // These lists must exist before loadHomeData runs at the end of this method, because the
        // online callback clears and appends to them rather than creating them.
        recentList = new ArrayList();
        latestList = new ArrayList();
        popularList = new ArrayList();
        categoryList = new ArrayList();
        //initialize views
        wallTypeFab = (FloatingActionButton) view.findViewById(R.id.fab_wallType);
        // Pick the wall type from the enabled ones; with a single one the toggle button is hidden
        if (AppConfig.isPortraitEnabled && AppConfig.isLandscapeEnabled && AppConfig.isSquareEnabled
                || AppConfig.isPortraitEnabled && AppConfig.isLandscapeEnabled
                || AppConfig.isPortraitEnabled && AppConfig.isSquareEnabled) {
            // Reached when Portrait is enabled together with Landscape or Square; the stored type
            // is written back unchanged.
            singleOrientation = false;
            orientationPrefs.setWallType(orientationPrefs.getWallType());
        } else if (AppConfig.isSquareEnabled && AppConfig.isLandscapeEnabled) {
            singleOrientation = false;
            // With only Square and Landscape enabled, a stored Portrait becomes Landscape and any
            // other stored value is kept.
            orientationPrefs.setWallType(orientationPrefs.getWallType().equals("Portrait") ? "Landscape" : orientationPrefs.getWallType());
        } else {
            singleOrientation = true;
            // The one enabled type is chosen in Portrait, Landscape, Square order; with none
            // enabled the type becomes an empty string, which none of the later switches match.
            orientationPrefs.setWallType(AppConfig.isPortraitEnabled ? "Portrait" : AppConfig.isLandscapeEnabled ? "Landscape" : AppConfig.isSquareEnabled ? "Square" : "");
            wallTypeFab.setVisibility(View.GONE);
        }
        // Update wallTypeFab button image
        updateWallTypeIcon();
        wallTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the type changes, the dashboard pages at positions 1, 3 and 4 are flagged
                // as WallpaperFragment needing reload and the page at 2 as a CategoriesFragment
                // needing a first load, reached through the pager adapter's instantiateItem. Any
                // exception here, such as a null pager or a page of another class, is printed and
                // skipped so the toggle still goes ahead.
                try {
                    ((WallpaperFragment) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 1)).needsReload = true;
                    ((WallpaperFragment) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 3)).needsReload = true;
                    ((WallpaperFragment) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 4)).needsReload = true;
                    ((CategoriesFragment) DashboardFragment.viewPager.getAdapter().instantiateItem(DashboardFragment.viewPager, 2)).isFirstLoad = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismissShowcase();
                // Advances to the next enabled type in the cycle Portrait, Landscape, Square,
                // skipping a disabled one; with Landscape off, Portrait goes to Square and Square
                // returns to Portrait. If neither other type is enabled, or the stored value is
                // none of the three, the type stays as it is.
                switch (orientationPrefs.getWallType()) {
                    case "Portrait":
                        if (AppConfig.isLandscapeEnabled) {
                            orientationPrefs.setWallType("Landscape");
                        } else if (AppConfig.isSquareEnabled) {
                            orientationPrefs.setWallType("Square");
                        }
                        break;
                    case "Landscape":
                        if (AppConfig.isSquareEnabled) {
                            orientationPrefs.setWallType("Square");
                        } else if (AppConfig.isPortraitEnabled) {
                            orientationPrefs.setWallType("Portrait");
                        }
                        break;
                    case "Square":

                        if (AppConfig.isPortraitEnabled) {
                            orientationPrefs.setWallType("Portrait");
                        } else if (AppConfig.isLandscapeEnabled) {
                            orientationPrefs.setWallType("Landscape");
                        }
                        break;
                }
                // Update wallTypeFab button image
                updateWallTypeIcon();
                // Sizes and the reload come after the type change because both read the new type
                // from orientationPrefs; loadHomeData then fetches every section again for it.
                updateLayoutSizes();
                loadHomeData();

            }
        });
        recentSection = (LinearLayout) view.findViewById(R.id.ll_recent);
        latestSection = (LinearLayout) view.findViewById(R.id.ll_latest);
        popularSection = (LinearLayout) view.findViewById(R.id.ll_popular);
        categorySection = (LinearLayout) view.findViewById(R.id.ll_cat);

        categoryAllButton = (Button) view.findViewById(R.id.button_cat_all);
        recentAllButton = (Button) view.findViewById(R.id.button_recent_all);
        latestAllButton = (Button) view.findViewById(R.id.button_latest_all);
        popularAllButton = (Button) view.findViewById(R.id.button_popular_all);

        recentView = (View) view.findViewById(R.id.view_recent);
        latestView = (View) view.findViewById(R.id.view_latest);
        popularView = (View) view.findViewById(R.id.view_popular);

        LinearLayout frame_ads = (LinearLayout) view.findViewById(R.id.ll_adView1);
        wallpaperController.showBannerAd(frame_ads);

        recentRecycler = (RecyclerView) view.findViewById(R.id.rv_home_recent);
        // Each strip scrolls horizontally; setHasFixedSize lets RecyclerView skip re-measuring
        // itself when its adapter contents change.
        recentRecycler.setHasFixedSize(true);
        LinearLayoutManager recentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recentRecycler.setLayoutManager(recentLayoutManager);

        latestRecycler = (RecyclerView) view.findViewById(R.id.rv_home_latest);
        latestRecycler.setHasFixedSize(true);
        LinearLayoutManager latestLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        latestRecycler.setLayoutManager(latestLayoutManager);

        popularRecycler = (RecyclerView) view.findViewById(R.id.rv_home_popular);
        popularRecycler.setHasFixedSize(true);
        LinearLayoutManager popularLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        popularRecycler.setLayoutManager(popularLayoutManager);

        categoryRecycler = (RecyclerView) view.findViewById(R.id.rv_home_cat);
        categoryRecycler.setHasFixedSize(true);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler.setLayoutManager(categoryLayoutManager);

        mainLayout = (LinearLayout) view.findViewById(R.id.ll_main_home);
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_home);


        AppConfig.refreshFlag = false;
        recentAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a ColorWallpaperFragment using the same hide-parent and back-stack pattern
                // as the category case, tagged and named with the recent_wallpaper string.
                ColorWallpaperFragment fragment = new ColorWallpaperFragment();
                FragmentTransaction fragmentTransaction = getParentFragment().getFragmentManager().beginTransaction();
                fragmentTransaction.hide(HomeFragment.this.getParentFragment());
                fragmentTransaction.add(R.id.frame_layout, fragment, getString(R.string.recent_wallpaper));
                fragmentTransaction.addToBackStack(getString(R.string.recent_wallpaper));
                fragmentTransaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.recent_wallpaper));
            }
        });
        latestAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The latest, popular and category all buttons instead switch the static
                // DashboardFragment.viewPager to pages 1, 3 and 2 and retitle the bar; nothing
                // happens while the pager is null, and exceptions, such as a host that is not a
                // MainActivity, are printed and ignored.
                try {
                    if (DashboardFragment.viewPager != null) {
                        DashboardFragment.viewPager.setCurrentItem(1);
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.latest));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        popularAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (DashboardFragment.viewPager != null) {
                        DashboardFragment.viewPager.setCurrentItem(3);
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.popular));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        categoryAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (DashboardFragment.viewPager != null) {
                        DashboardFragment.viewPager.setCurrentItem(2);
                        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.categories));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Category taps are caught by a touch listener on the RecyclerView rather than by the
        // adapter, and go to the helper with type cat, matching the cat case of the listener given
        // to the helper.
        categoryRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                wallpaperController.handleItemClick(position, "cat");
            }
        }));

        // Initialize viewpager
        featuredPager = (EnchantedViewPager) view.findViewById(R.id.infinitViewPager);

        featuredPager.useScale();
        featuredPager.useAlpha();

        // Update layout sizes
        updateLayoutSizes();
        // Load home data from the server or the local database
        loadHomeData();

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Sizes the featured pager and the three strip end views from the current wall type. Pager
     * height is a share of the screen height for portrait (0.55) and landscape (0.3), so a 2000 px
     * screen gives 1100 or 600 px, while square uses the screen width minus 200 px, so 1080 gives
     * 880. A type matching none of the three string resources falls back to the portrait sizes. It
     * must run after featuredPager and the three views are found.
     */
    private void updateLayoutSizes() {
        Resources r = getResources();

        LinearLayout.LayoutParams pagerLayoutParams;
        int recentViewHeight;
        if (orientationPrefs.getWallType().equals(getString(R.string.portrait))) {

            // The height is given in dp and converted with the display density; 230 dp at density
            // 2.0 becomes 460 px, and the cast drops any fraction.
            recentViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, r.getDisplayMetrics());
            pagerLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (wallpaperController.getScreenHeight() * 0.55));
        } else if (orientationPrefs.getWallType().equals(getString(R.string.landscape))) {
            recentViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, r.getDisplayMetrics());
            pagerLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (wallpaperController.getScreenHeight() * 0.3));
        } else if (orientationPrefs.getWallType().equals(getString(R.string.square))) {
            recentViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
            pagerLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, wallpaperController.getScreenWidth() - 200);
        } else {
            recentViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, r.getDisplayMetrics());
            pagerLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (wallpaperController.getScreenHeight() * 0.55));
        }
        // These margins are raw pixels, 50 above and below the pager.
        pagerLayoutParams.setMargins(0, 50, 0, 50);
        featuredPager.setLayoutParams(pagerLayoutParams);

        // One params object, 90 px wide and pinned to the parent's end, is shared by all three
        // views; END follows the layout direction while RIGHT does not, so both rules are added.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(90, recentViewHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        popularView.setLayoutParams(params);
        latestView.setLayoutParams(params);
        recentView.setLayoutParams(params);
    }

    /**
     * Chooses the source by network state. Online, a HomeDataTask fetches every section in one
     * request for the current wall type and reports through the callback below, which calls
     * setupAdapters. Offline, each list field is replaced with a new list read from the local
     * helper and setupAdapters runs at once, without the progress bar being shown.
     */
    private void loadHomeData() {
        if (wallpaperController.isNetworkAvailable()) {
            HomeDataTask homeDataTask = new HomeDataTask(getActivity(), new HomeDataCallback() {
                @Override
                public void onHomeLoaded(String errorMsg, ArrayList<Wallpaper> sliderList, ArrayList<Wallpaper> latest, ArrayList<Wallpaper> popular, ArrayList<Wallpaper> recent, ArrayList<Category> catList, ArrayList<ColorTag> colors) {
                    // Results are appended only when getActivity() is non-null. Otherwise the lists stay
                    // empty and the progress bar stays visible.
                    if (getActivity() != null) {
                        // AppConfig.colorList is a shared static list that onStart emptied before
                        // these colours are added.
                        featuredList.addAll(sliderList);
                        latestList.addAll(latest);
                        popularList.addAll(popular);
                        recentList.addAll(recent);
                        categoryList.addAll(catList);
                        AppConfig.colorList.addAll(colors);
                        setupAdapters();
                    }
                }

                @Override
                public void onStart() {
                    // Runs before the fetch so a reload does not append onto the previous results;
                    // clearing featuredList and notifying the pager adapter drops the old pages,
                    // since its getItemPosition marks every page as gone.
                    AppConfig.colorList.clear();
                    featuredList.clear();
                    recentList.clear();
                    latestList.clear();
                    popularList.clear();
                    categoryList.clear();
                    if (featuredPagerAdapter != null)
                        featuredPagerAdapter.notifyDataSetChanged();
                    // The content stays hidden until updateSectionVisibility shows it again.
                    mainLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, wallpaperController.getApiRequest("get_home",
                    0, dbHelper.getRecentIds(orientationPrefs.getWallType(), ""), orientationPrefs.getWallType(), "", "", "",
                    "", "", "", "", "", AppConfig.currentUser.getId(), ""));
            // The request carries the get_home string, the recent IDs for the current wall type
            // from the local helper, the wall type and the current user's ID, with the other slots
            // left as empty strings; execute() starts the task and results arrive through the
            // callback above.
            homeDataTask.execute();
        } else {
            // Offline sections come from the local helper: recent with the argument 10, featured
            // and latest by name, and popular from latest with a views argument, all for the
            // current wall type.
            recentList = dbHelper.getRecentWallpapers(orientationPrefs.getWallType(), "", "10");

            featuredList = dbHelper.getWallpapers("featured", "", orientationPrefs.getWallType(), "");
            latestList = dbHelper.getWallpapers("latest", "", orientationPrefs.getWallType(), "");
            popularList = dbHelper.getWallpapers("latest", "views", orientationPrefs.getWallType(), "");
            categoryList = dbHelper.getCategories();

            setupAdapters();
        }
    }

    /**
     * Pager adapter over featuredList. getCount reads the outer field on each call, so it follows
     * the field even after the offline path assigns a new list. Each page shows the wallpaper
     * image, its category name and a like button.
     */
    private class HomePagerAdapter extends com.tiagosantos.enchantedviewpager.EnchantedPagerAdapter {
        private LayoutInflater inflater;

        private HomePagerAdapter() {
            super(featuredList);
            this.inflater = HomeFragment.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return featuredList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as returned by instantiateItem, so an
            // identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            View homeLayout = inflater.inflate(R.layout.layout_viewpager_home,
                    container, false);
            RoundedImageView iv = (RoundedImageView) homeLayout.findViewById(R.id.iv_vp_home);
            TextView tv = (TextView) homeLayout.findViewById(R.id.tv_pager_cat);
            final RelativeLayout rl = (RelativeLayout) homeLayout.findViewById(R.id.rl);
            LikeButton likeButton = (LikeButton) homeLayout.findViewById(R.id.button_pager_fav);
            // The like state starts from the wallpaper's stored favourite flag. When logged in,
            // liking and unliking both call toggleFavorite, so the server answer decides the final
            // flag; exceptions from it are printed and ignored.
            likeButton.setLiked(featuredList.get(position).isFavourite());
            if (AppConfig.isLogged) {
                likeButton.setOnLikeListener(new OnLikeListener() {
                    @Override
                    public void liked(LikeButton likeButton) {
                        try {
                            toggleFavorite(position, rl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void unLiked(LikeButton likeButton) {
                        try {
                            toggleFavorite(position, rl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // When not logged in, a plain click listener opens the login screen instead,
                // checking the login flag again at tap time.
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppConfig.isLogged) {
                            wallpaperController.openLogin();
                        }
                    }
                });
            }
            tv.setText(featuredList.get(position).getCategoryName());
            // The URL comes from the helper using the image field and a second argument joining
            // the home string resource with the wall type; the placeholder shows until Picasso
            // loads the image into the rounded view.
            RequestCreator imageRequest = Picasso.get()
                    .load(wallpaperController.getImageUrl(featuredList.get(position).getImage(), getString(R.string.home).concat(orientationPrefs.getWallType())));
            imageRequest.placeholder(R.drawable.placeholder_wall);
            imageRequest.into(iv);
            // A tap reports the pager's current item rather than this page's position, with type
            // featured.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wallpaperController.handleItemClick(featuredPager.getCurrentItem(), "featured");
                }
            });
            // Tagged with a fixed prefix plus the position, so position 3 gives
            // ENCHANTED_VIEWPAGER_POSITION3.
            homeLayout.setTag("ENCHANTED_VIEWPAGER_POSITION" + position);
            container.addView(homeLayout);
            return homeLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem adds each page to the container, so it is removed here.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and recreate every page on
            // notifyDataSetChanged, so new featured data or a new wall type shows without stale
            // pages.
            return POSITION_NONE;
        }
    }

    /**
     * Sends a favourite request for the featured wallpaper at position, carrying the favorite_post
     * string, the wallpaper ID, the user ID and the string wallpaper. When not logged in it opens
     * the login screen, and without a network it shows a toast instead.
     */
    private void toggleFavorite(final int position, final RelativeLayout rl) {
        if (AppConfig.isLogged) {
            if (wallpaperController.isNetworkAvailable()) {
                final StatusTask favouriteTask = new StatusTask(new FavoriteCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(String status, String savedStatus, String message) {
                        // A status of 1 is treated as success; a savedStatus of 1 sets the
                        // favourite flag and anything else clears it, so 1 and 0 unmarks it. The
                        // item is then saved locally and the message shown in a snackbar on the
                        // page. Any other status changes and shows nothing.
                        if (status.equals("1")) {
                            if (savedStatus.equals("1")) {
                                featuredList.get(position).setFavourite(true);
                            } else {
                                featuredList.get(position).setFavourite(false);
                            }
                            dbHelper.saveFavourite(featuredList.get(position));
                            wallpaperController.showSnackBar(rl, message);
                        }
                    }
                }, wallpaperController.getApiRequest("favorite_post",
                        0, featuredList.get(position).getId(), "",
                        "", "", "", "", "", "",
                        "", "", AppConfig.currentUser.getId(), "wallpaper"));
                favouriteTask.execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.internet_not_connected),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            wallpaperController.openLogin();
        }
    }

    /**
     * Builds fresh adapters for the three wallpaper strips and the category strip over the current
     * list fields, each wrapped so items slide in from the right over 500 ms with a mild
     * overshoot. The pager adapter is built once, and later calls notify it and return to the
     * first page. It ends by updating section visibility and, when more than one type is enabled,
     * scheduling the hint.
     */
    private void setupAdapters() {
        // Setup recent recyclerview
        recentAdapter = new HomeAdapter(getActivity(), orientationPrefs.getWallType(), recentList, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                wallpaperController.handleItemClick(position, "recent");
            }
        });
        SlideInRightAnimationAdapter animationAdapter = new SlideInRightAnimationAdapter(recentAdapter);
        // setFirstOnly(true) animates each item only the first time it appears, not each time it
        // scrolls back into view.
        animationAdapter.setFirstOnly(true);
        animationAdapter.setDuration(500);
        animationAdapter.setInterpolator(new OvershootInterpolator(.9f));
        recentRecycler.setAdapter(animationAdapter);
        // Setup latest recyclerview
        latestAdapter = new HomeAdapter(getActivity(), orientationPrefs.getWallType(), latestList, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                wallpaperController.handleItemClick(position, "latest");
            }
        });
        SlideInRightAnimationAdapter animationAdapter1 = new SlideInRightAnimationAdapter(latestAdapter);
        animationAdapter1.setFirstOnly(true);
        animationAdapter1.setDuration(500);
        animationAdapter1.setInterpolator(new OvershootInterpolator(.9f));

        latestRecycler.setAdapter(animationAdapter1);

        // Setup popular recyclerview
        popularAdapter = new HomeAdapter(getActivity(), orientationPrefs.getWallType(), popularList, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                wallpaperController.handleItemClick(position, "popular");
            }
        });
        SlideInRightAnimationAdapter animationAdapter2 = new SlideInRightAnimationAdapter(popularAdapter);
        animationAdapter2.setFirstOnly(true);
        animationAdapter2.setDuration(500);
        animationAdapter2.setInterpolator(new OvershootInterpolator(.9f));

        popularRecycler.setAdapter(animationAdapter2);

        // Setup category recyclerview
        categoryAdapter = new CategoryAdapter(getActivity(), categoryList);
        SlideInRightAnimationAdapter animationAdapter3 = new SlideInRightAnimationAdapter(categoryAdapter);
        animationAdapter3.setFirstOnly(true);
        animationAdapter3.setDuration(500);
        animationAdapter3.setInterpolator(new OvershootInterpolator(.9f));

        categoryRecycler.setAdapter(animationAdapter3);

        // Later calls keep the same adapter, so notifying it rebuilds the pages from the current
        // featuredList.
        if (featuredPagerAdapter == null) {
            featuredPagerAdapter = new HomePagerAdapter();
            featuredPagerAdapter.notifyDataSetChanged();
            featuredPager.setAdapter(featuredPagerAdapter);
        } else {
            featuredPagerAdapter.notifyDataSetChanged();
            // Returns to the first featured wallpaper after a reload.
            featuredPager.setCurrentItem(0);
        }

        updateSectionVisibility();

        // Two seconds after loading, a hint points at the toggle button and names the type the
        // next tap switches to; it is skipped when at most one type is enabled.
        if (!singleOrientation) {
            final Handler showcaseHandler = new Handler();
            showcaseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed run can arrive after the fragment has been detached, when
                    // getString and getActivity can no longer be used, so it returns early.
                    if (!isAdded())
                        return;
                    switch (orientationPrefs.getWallType()) {
                        case "Portrait":
                            // The message follows the toggle order: from Portrait it names
                            // Landscape if enabled, else Square; the Landscape and Square cases
                            // follow the same cycle.
                            final String message = AppConfig.isLandscapeEnabled ? getString(R.string.click_chage_landscape) : AppConfig.isSquareEnabled ? getString(R.string.click_chage_square) : "";
                            ShowcaseView.Builder builderPortrait = new ShowcaseView.Builder(getActivity())
                                    .withMaterialShowcase()
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .setTarget(new ViewTarget(wallTypeFab))
                                    .setContentTitle(getString(R.string.toggle_wall_type))
                                    .setContentText(message)
                                    .hideOnTouchOutside();
                            // Each type has its own single-shot ID (111, 222, 333), so having
                            // shown the hint for one type does not stop the hint for another type
                            // from showing once.
                            builderPortrait.singleShot(111);
                            showcaseView = builderPortrait.build();
                            // The hint has no button and closes on an outside touch; its text is
                            // forced above the highlighted button.
                            showcaseView.hideButton();
                            showcaseView.forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);
                            break;
                        case "Landscape":

                            final String messageL = AppConfig.isSquareEnabled ? getString(R.string.click_chage_square) : AppConfig.isPortraitEnabled ? getString(R.string.click_chage_portrait) : "";
                            ShowcaseView.Builder builderLandscape = new ShowcaseView.Builder(getActivity())
                                    .withMaterialShowcase()
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .setTarget(new ViewTarget(wallTypeFab))
                                    .setContentTitle(getString(R.string.toggle_wall_type))
                                    .setContentText(messageL)
                                    .hideOnTouchOutside();
                            builderLandscape.singleShot(222);
                            showcaseView = builderLandscape.build();
                            showcaseView.hideButton();
                            showcaseView.forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);
                            break;
                        case "Square":
                            final String message1 = AppConfig.isPortraitEnabled ? getString(R.string.click_chage_portrait) : AppConfig.isLandscapeEnabled ? getString(R.string.click_chage_landscape) : "";
                            ShowcaseView.Builder builderSquare = new ShowcaseView.Builder(getActivity())
                                    .withMaterialShowcase()
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .setTarget(new ViewTarget(wallTypeFab))
                                    .setContentTitle(getString(R.string.toggle_wall_type))
                                    .setContentText(message1)
                                    .hideOnTouchOutside();
                            builderSquare.singleShot(333);
                            showcaseView = builderSquare.build();
                            showcaseView.hideButton();
                            showcaseView.forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);
                            break;
                    }
                }
            }, 2000);
        }
    }

    /**
     * Swaps the progress bar for the content and shows each section only when it has data. Recent
     * needs at least two items, so a single recent wallpaper hides that section; latest, popular,
     * categories and the featured pager are hidden only when empty.
     */
    private void updateSectionVisibility() {

        progressBar.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        if (recentList.size() < 2) {
            recentSection.setVisibility(View.GONE);
        } else {
            recentSection.setVisibility(View.VISIBLE);
        }
        if (latestList.size() == 0) {
            latestSection.setVisibility(View.GONE);
        } else {
            latestSection.setVisibility(View.VISIBLE);
        }
        if (popularList.size() == 0) {
            popularSection.setVisibility(View.GONE);
        } else {
            popularSection.setVisibility(View.VISIBLE);
        }
        if (categoryList.size() == 0) {
            categorySection.setVisibility(View.GONE);
        } else {
            categorySection.setVisibility(View.VISIBLE);
        }
        if (featuredList.size() == 0) {
            featuredPager.setVisibility(View.GONE);
        } else {
            featuredPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the toggle icon for the current type; any other value, such as the empty type, leaves
     * the icon as it was.
     */
    private void updateWallTypeIcon() {
        {
            switch (orientationPrefs.getWallType()) {
                case "Portrait":
                    wallTypeFab.setImageDrawable(getResources().getDrawable(R.drawable.portrait));
                    break;
                case "Landscape":
                    wallTypeFab.setImageDrawable(getResources().getDrawable(R.drawable.landscape));
                    break;
                case "Square":
                    wallTypeFab.setImageDrawable(getResources().getDrawable(R.drawable.square));
                    break;
            }
        }
    }

    /**
     * Hides an open hint; any exception from the overlay is printed and swallowed, so the tap
     * handlers that call this still carry on.
     */
    private void dismissShowcase() {
        try {
            if (showcaseView != null && showcaseView.isShowing()) {
                showcaseView.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
