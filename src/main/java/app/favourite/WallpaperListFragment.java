/*
 * Shows one category of GIF wallpapers in a 3-column grid, chosen by the "pos" argument, and loads
 * it page by page. The first load starts only when the tab is visible and its view exists.
 * setUserVisibleHint and onCreateView each check for the other condition, and the loaded flag
 * stops a second start. Each page that arrives is added to wallpapers, with null rows for native
 * ads, and to fetchedWallpapers, which holds real items only. It is also saved to wallpaperStore,
 * and stored GIFs are shown when the network is down. Tapping an item copies fetchedWallpapers
 * into AppConfig.gifList and opens GIFsDetailsActivity at that item's index.
 */
package app.favourite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prisanex.hdlivewallpaper.GIFsDetailsActivity;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.EndlessScrollListener;

import java.util.ArrayList;

import app.adapter.WallpaperAdapter;
import app.remote.tasks.WallpaperListTask;
import app.wallpaper.interfaces.ItemClickListener;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.interfaces.WallpaperFetchListener;
import app.remote.items.WallpaperItem;
import okhttp3.RequestBody;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

public class WallpaperListFragment extends Fragment {

    /**
     * Set once this tab's list has reached its end; onLoadMore then stops requesting pages.
     */
    private Boolean reachedEnd = false;

    /**
     * A value of 0, 1 or 2 picks the API action in loadWallpapers; any other value leaves the
     * request body null.
     */
    private int category;
    private AppInitializer wallpaperStore;
    private AppHelper apiClient;

    private RelativeLayout colorsLayout;
    private RecyclerView wallpaperList;
    private TextView emptyView;
    private ProgressBar progressBar;
    private WallpaperAdapter wallpaperAdapter;
    private FloatingActionButton fab;
    private GridLayoutManager layoutManager;

    /**
     * The list the adapter displays, including null placeholder rows; the adapter is built on this
     * same list object.
     */
    private ArrayList<WallpaperItem> wallpapers;
    /**
     * Real items only, in arrival order. Its size counts items fetched so far against the server's
     * total, and it is the list the detail screen receives.
     */
    private ArrayList<WallpaperItem> fetchedWallpapers;

    /**
     * Pages are 1-based.
     */
    private int page = 1;
    /**
     * Read only when native ads are on; onCreateView replaces the default with the configured
     * count.
     */
    private int adInterval = 12;
    /**
     * loadingMore is set by the first scroll-triggered load and never cleared, so every later
     * setupAdapter call only notifies the adapter. visibleToUser remembers a visibility hint that
     * arrives before the view exists.
     */
    private Boolean loadingMore = false, loaded = false, visibleToUser = false;

    /**
     * Online, it requests the current page for this category, and the listener appends the result.
     * Offline, it replaces the list with the stored GIFs.
     */
    private void loadWallpapers() {
        if (apiClient.isNetworkAvailable()) {
            RequestBody endpoint = null;
            WallpaperFetchListener wallpaperFetchListener;
            WallpaperListTask wallpaperListTask = null;

            switch (category) {
                case 0:
                    endpoint = apiClient.getApiRequest("get_latest_gif", page, "",
                            "", "", "", "", "", "", "", "",
                            "", AppConfig.currentUser.getId(), "");
                    break;
                case 1:
                    endpoint = apiClient.getApiRequest("get_gif_wallpaper_most_viewed", page, "",
                            "", "", "", "", "", "", "", "",
                            "", AppConfig.currentUser.getId(), "");
                    break;
                case 2:
                    endpoint = apiClient.getApiRequest("get_gif_wallpaper_most_rated", page, "",
                            "", "", "", "", "", "", "", "",
                            "", AppConfig.currentUser.getId(), "");
                    break;
            }

            wallpaperFetchListener = new WallpaperFetchListener() {
                @Override
                public void onWallpapersLoaded(String success, String verifyStatus, String message, ArrayList<WallpaperItem> wallpapersList, int total) {
                    // The response can arrive after the fragment has been detached; in that case
                    // no UI work is done.
                    if (getActivity() != null) {
                        // success "1" with verifyStatus "-1" shows the unauthorized dialog and
                        // appends nothing.
                        if (success.equals("1")) {
                            if (verifyStatus.equals("-1")) {
                                apiClient.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (wallpapersList.size() != 0) {
                                    for (int i = 0; i < wallpapersList.size(); i++) {
                                        wallpapers.add(wallpapersList.get(i));
                                        wallpaperStore.addGif(wallpapersList.get(i));
                                        // a null placeholder row follows every adInterval items
                                        if (AppConfig.isNativeAd || AppConfig.isFbNativeAd) {
                                            // Counts real items since the last null row. With no
                                            // null yet, lastNull is -1, so the count is the whole
                                            // list size. Example: adInterval 12 and 12 items since
                                            // the last null gives 12 % 12 == 0, so a null is
                                            // appended.
                                            int lastNull = wallpapers.lastIndexOf(null);
                                            int itemsSinceNull = wallpapers.size() - (lastNull + 1);
                                            // No trailing null after the last item of the
                                            // whole list. fetchedWallpapers only grows at the
                                            // addAll below, so this page's items are added to it.
                                            if (itemsSinceNull % adInterval == 0 & (wallpapersList.size() - 1 != i || fetchedWallpapers.size() + wallpapersList.size() != total)) {
                                                wallpapers.add(null);
                                            }
                                        }
                                    }
                                    // Added only after the loop, so inside the loop
                                    // fetchedWallpapers.size() is still the count from before this
                                    // page.
                                    fetchedWallpapers.addAll(wallpapersList);
                                    // page advances only after a non-empty page. After a failed
                                    // response it is unchanged, and reachedEnd stays false, so the
                                    // next onLoadMore asks for the same page again.
                                    page++;
                                    setupAdapter();
                                } else {
                                    // An empty page ends paging for this tab.
                                    reachedEnd = true;
                                    // An empty first page leaves no adapter to hide a footer of.
                                    if (wallpaperAdapter != null)
                                        wallpaperAdapter.hideProgress();
                                    updateEmptyState();
                                }
                            }
                        } else {
                            // A response without success "1" appends nothing but does not stop
                            // paging.
                            updateEmptyState();
                        }
                        // Every response that arrives while the fragment is attached hides the
                        // spinner, the unauthorized case included.
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onStart() {
                    // The progress bar appears only while the list is empty, that is, on the first
                    // load.
                    if (wallpapers.size() == 0) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            };

            wallpaperListTask = new WallpaperListTask(wallpaperFetchListener, endpoint);
            wallpaperListTask.execute();
        } else {
            // Offline, every category shows the same stored GIFs in place of the list's items,
            // so an adapter already built shows them too. Paging stops.
            wallpapers.clear();
            // These are the same stored GIFs for every category, because the store is not split by
            // tab.
            wallpapers.addAll(wallpaperStore.getGifs());
            fetchedWallpapers.clear();
            fetchedWallpapers.addAll(wallpapers);
            setupAdapter();
            // Stops further page requests. loaded is already true, so this fragment instance does
            // not fetch again when the network comes back.
            reachedEnd = true;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeping the position in the arguments Bundle lets it survive when the framework recreates
     * the fragment; onCreateView reads it back as category.
     */
    static WallpaperListFragment newInstance(int pos) {
        WallpaperListFragment f = new WallpaperListFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        f.setArguments(args);
        return f;
    }

    /**
     * Shows the empty text instead of the grid when wallpapers has no entries; null placeholder
     * rows count as entries.
     */
    private void updateEmptyState() {
        if (wallpapers.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            wallpaperList.setVisibility(View.GONE);
        } else {
            wallpaperList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is still null if no page was ever shown.
        if (wallpaperAdapter != null)
            wallpaperAdapter.destroyAdmobAds();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visibleToUser = isVisibleToUser;
        if (visibleToUser && isAdded()) {
            if (!loaded) {
                loadWallpapers();
                loaded = true;
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * On a load not started by scrolling, it builds a fresh WallpaperAdapter over wallpapers
     * inside a scale-in animation wrapper. Once loadingMore is set, the same list has grown in
     * place, so a notify is enough.
     */
    public void setupAdapter() {
        if (!loadingMore) {
            ItemClickListener itemClickListener = new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    apiClient.handleItemClick(position, "");
                }
            };

            wallpaperAdapter = new WallpaperAdapter(getActivity(), wallpapers, itemClickListener);
            AnimationAdapter wrappedAdapter = new ScaleInAnimationAdapter(wallpaperAdapter);
            // Each position animates only the first time it is shown, not every time it is rebound
            // while scrolling.
            wrappedAdapter.setFirstOnly(true);
            wrappedAdapter.setDuration(500);
            wrappedAdapter.setInterpolator(new OvershootInterpolator(.9f));

            wallpaperList.setAdapter(wrappedAdapter);
            updateEmptyState();
        } else {
            wallpaperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // If both ad flags are set, the AdMob interval wins.
        if (AppConfig.isNativeAd) {
            adInterval = AppConfig.nativeAdClickCount;
        } else if (AppConfig.isFbNativeAd) {
            adInterval = AppConfig.fbNativeAdClickCount;
        }
        // getArguments is non-null only for instances created through newInstance.
        category = getArguments().getInt("pos");

        OnWallpaperClickListener onWallpaperClickListener = new OnWallpaperClickListener() {
            @Override
            public void onClick(int position, String type) {
                // The index is looked up in fetchedWallpapers, and gifList is filled from the
                // same list. The null rows in wallpapers therefore never shift the position.
                int wallpaperPos = wallpaperAdapter.indexOfItem(position, fetchedWallpapers);
                Intent intent = new Intent(getActivity(), GIFsDetailsActivity.class);
                intent.putExtra("pos", wallpaperPos);

                // gifList is shared and static; it is cleared first, so it holds exactly this
                // tab's fetched items at the moment of the tap.
                AppConfig.gifList.clear();
                AppConfig.gifList.addAll(fetchedWallpapers);
                startActivity(intent);
            }
        };

        wallpaperStore = new AppInitializer(getActivity());

        apiClient = new AppHelper(getActivity(), onWallpaperClickListener);

        wallpapers = new ArrayList<>();
        fetchedWallpapers = new ArrayList<>();

        colorsLayout = view.findViewById(R.id.layout_colors);
        // The colours bar from the shared layout is always hidden for GIF lists.
        colorsLayout.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.pb_wall);
        emptyView = view.findViewById(R.id.tv_empty_wall);
        fab = view.findViewById(R.id.fab);
        wallpaperList = view.findViewById(R.id.rv_wall);
        wallpaperList.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(getActivity(), 3);
        // Items that do not take one cell take all 3 cells, so they sit on a row of their own.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = wallpaperAdapter.getItemViewType(position);
                // View types of 1000 and above, and the position the adapter reports as last, do
                // not take a single cell of the 3-column grid.
                return (itemViewType < 1000 && !wallpaperAdapter.isLastPosition(position)) ? 1 : layoutManager.getSpanCount();
            }
        });

        wallpaperList.setLayoutManager(layoutManager);

        // Uses the fragment's page field, not this callback's page parameter, which only shadows
        // it. The 500 ms delay comes before loadingMore is set and the request is made.
        wallpaperList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!reachedEnd) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingMore = true;
                            loadWallpapers();
                        }
                    }, 500);
                } else {
                    // After the end is reached, further scroll triggers only hide the adapter's
                    // loading footer.
                    wallpaperAdapter.hideProgress();
                }
            }
        });

        wallpaperList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With single-cell items only, a first visible position above 6 means at least two
                // full rows of 3 and more have scrolled away; null rows change that count.
                if (layoutManager.findFirstVisibleItemPosition() > 6) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallpaperList.smoothScrollToPosition(0);
            }
        });

        if (visibleToUser && !loaded) {
            loadWallpapers();
            loaded = true;
        }

        return view;
    }
}
