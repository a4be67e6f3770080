/*
 * Shows a paged grid of wallpapers for one of four list kinds chosen by the "pos" argument. Kinds
 * 0, 1 and 2 are fetched from the server as latest, most viewed and most rated, and kind 3 reads
 * recent items from the local AppInitializer store. The first load starts when the fragment
 * becomes visible to the user; after that an endless-scroll listener asks for later pages until an
 * empty page arrives. Two lists are kept: wallpapers feeds the adapter and may hold null ad slots,
 * while allWallpapers holds only real items and is handed to the detail screen. Choosing colors
 * and pressing Go resets paging and reloads, and with no network the cached items are shown with
 * paging switched off.
 */
package app.favourite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prisanex.hdlivewallpaper.SearchWallActivity;
import com.prisanex.hdlivewallpaper.WallPaperDetailsActivity;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.DisplayHelper;
import com.prisanex.utils.EndlessScrollListener;
import com.prisanex.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import app.adapter.ColorAdapter;
import app.adapter.WallpaperAdapter2;
import app.remote.items.Wallpaper;
import app.wallpaper.interfaces.ItemClickListener;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.tasks.WallpaperListTask2;
import okhttp3.RequestBody;
import com.prisanex.hdlivewallpaper.R;

import java.util.ArrayList;

/**
 * Create instances through newInstance so that the "pos" argument is set; without arguments
 * listType stays at its default of 0.
 */
public class WallpaperFragment extends Fragment {

    private RecyclerView wallRecycler;
    private RecyclerView colorsRecycler;
    private GridLayoutManager gridManager;

    /**
     * The adapter is built on the same wallpapers object, so in-place changes only need
     * notifyDataSetChanged, while allWallpapers keeps real items in load order.
     */
    private ArrayList<Wallpaper> wallpapers, allWallpapers;
    private Button goButton;
    private String colorIds = "";
    /**
     * adInterval is used as a modulus when placing ad slots, so it must stay above zero; page is
     * the next server page to request and starts at 1.
     */
    private int listType, adInterval = 12, page = 1;
    private FloatingActionButton fab;
    private TextView emptyView;
    /**
     * endReached stops further fetches, refreshing makes refreshAdapter notify the existing
     * adapter instead of building a new one, and loadingInProgress blocks a second first load
     * while one is running.
     */
    private Boolean endReached = false, refreshing = false, loadingInProgress = false;
    private String wallType;
    private CircularProgressBar progressBar;

    private AppInitializer wallDb;
    private AppHelper apiClient;
    private DisplayHelper screenInfo;
    private ColorAdapter colorsAdapter;
    private WallpaperAdapter2 wallAdapter;

    private RelativeLayout colorsLayout;
    /**
     * Only the first visible load sets this to false, and nothing here sets it back, so later
     * visibility changes do not reload the list.
     */
    Boolean needsReload = true;

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // The query is handed over through a static field rather than the intent, so it must
            // be set before SearchWallActivity starts.
            AppConfig.searchQuery = s;
            Intent intent = new Intent(getActivity(), SearchWallActivity.class);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves typing to the SearchView's default handling; only a submit
            // opens the search screen.
            return false;
        }
    };

    public WallpaperFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already in the menu, so only the search item from
        // menu_search is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // COLLAPSE_ACTION_VIEW lets the item show as an icon that expands into the SearchView when
        // tapped.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // When native ads are on, the configured click count replaces the default spacing of 12
        // items between ad slots.
        if (AppConfig.isNativeAd)
            adInterval = AppConfig.nativeAdClickCount;
        else if (AppConfig.isFbNativeAd)
            adInterval = AppConfig.fbNativeAdClickCount;

        screenInfo = new DisplayHelper(getActivity());

        goButton = (Button) rootView.findViewById(R.id.button_colors_go);
        colorsRecycler = (RecyclerView) rootView.findViewById(R.id.rv_wall_colors);
        // Three columns is only the start value; setUserVisibleHint switches to 2 or 3 from the
        // current wall type.
        gridManager = new GridLayoutManager(getActivity(), 3);

        if (getArguments() != null) {
            // This value picks the request and data source in loadWallpapers: 0, 1 and 2 call the
            // server, and 3 reads the local store.
            listType = getArguments().getInt("pos");
        }

        OnWallpaperClickListener wallClickListener = new OnWallpaperClickListener() {
            @Override
            public void onClick(int position, String type) {
                Intent intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                // The adapter position counts null slots, but the details screen gets
                // allWallpapers. So the position is passed through getIndexOf with that list.
                intent.putExtra("pos", wallAdapter.getIndexOf(position, allWallpapers));

                intent.putExtra("pos_type", listType);
                // page has already moved past every loaded page, so the detail screen gets the
                // next page number to request.
                intent.putExtra("page", page);
                intent.putExtra("wallType", wallType);
                intent.putExtra("color_ids", colorIds);

                // The detail screen reads the list from the static AppConfig.detailWallpapers,
                // so it is replaced with this fragment's full loaded set before launching.
                AppConfig.detailWallpapers.clear();
                AppConfig.detailWallpapers.addAll(allWallpapers);

                startActivity(intent);
            }
        };

        wallDb = new AppInitializer(getActivity());
        apiClient = new AppHelper(getActivity(), wallClickListener);
        wallpapers = new ArrayList<>();
        allWallpapers = new ArrayList<>();

        fab = rootView.findViewById(R.id.fab);
        progressBar = rootView.findViewById(R.id.pb_wall);
        emptyView = rootView.findViewById(R.id.tv_empty_wall);
        colorsLayout = rootView.findViewById(R.id.layout_colors);

        wallRecycler = rootView.findViewById(R.id.rv_wall);
        // Fixed size lets the grid skip relayout of the RecyclerView itself when items change.
        wallRecycler.setHasFixedSize(true);

        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows whose view type is 1000 or above, and the loading row, take the whole row;
                // for example with 3 spans such a row uses 3 cells while a normal wallpaper uses
                // 1.
                return (wallAdapter.getItemViewType(position) >= 1000 || wallAdapter.isLoadingRow(position))
                        ? gridManager.getSpanCount() : 1;
            }
        });
        wallRecycler.setLayoutManager(gridManager);
        wallRecycler.setNestedScrollingEnabled(false);
        // The current_page argument is ignored; the page field, advanced only after a non-empty
        // server page, decides what is requested.
        wallRecycler.addOnScrollListener(new EndlessScrollListener(gridManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {

                if (!endReached) {
                    // After a one-second delay refreshing is set to true, so the next
                    // refreshAdapter only notifies the current adapter and the grid is not rebuilt
                    // from the top.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = true;
                            loadWallpapers();
                        }
                    }, 1000);
                } else {
                    wallAdapter.showEndOfList();
                }
            }
        });
        wallRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll-to-top button appears once the first visible position is 7 or more,
                // and it hides again near the top.
                if (gridManager.findFirstVisibleItemPosition() > 6) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wallRecycler.smoothScrollToPosition(0);
            }
        });
        // Without this call onCreateOptionsMenu is never invoked and no search item appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Depends on onCreateView having run, since it uses screenInfo, gridManager and the views; the
     * block runs once, on the first visible call while nothing is loading.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && needsReload && !loadingInProgress) {
            setupColorsPanel();
            loadingInProgress = true;
            needsReload = false;

            // Both lists are emptied and the adapter told at once, so the grid never shows stale
            // items during the 500 ms delay below.
            wallpapers.clear();
            allWallpapers.clear();
            if (wallAdapter != null)
                wallAdapter.notifyDataSetChanged();

            // The local list kind keeps its own paging fields, since its load sets endReached
            // itself.
            if (listType != 3) {
                page = 1;
                refreshing = false;
                endReached = false;
            }
            wallType = screenInfo.getWallType();
            // Landscape wallpapers get 2 columns and any other wall type gets 3.
            if (wallType.equals(getString(R.string.landscape)))
                gridManager.setSpanCount(2);
            else
                gridManager.setSpanCount(3);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWallpapers();
                }
            }, 500);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void loadWallpapers() {
        if (listType == 3) {
            // Recent items are read with the current wall type and color ids and the value "30",
            // all in one step, so no paging follows.
            wallpapers.addAll(wallDb.getRecentWallpapers(screenInfo.getWallType(), colorIds, "30"));
            allWallpapers.addAll(wallpapers);
            refreshAdapter();
            // Setting endReached makes later scroll-to-end events only show the end-of-list row; a
            // failure in showEndOfList is only logged.
            endReached = true;
            progressBar.setVisibility(View.INVISIBLE);
            try {
                wallAdapter.showEndOfList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (apiClient.isNetworkAvailable()) {
                RequestBody callObj = null;
                if (listType == 0) {
                    callObj = apiClient.getApiRequest("get_latest",page, colorIds, wallType,
                            "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "");
                } else if (listType == 1) {
                    callObj = apiClient.getApiRequest("get_wallpaper_most_viewed",page, colorIds, wallType,
                            "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "");
                } else if (listType == 2) {
                    callObj = apiClient.getApiRequest("get_wallpaper_most_rated",page, colorIds, wallType,
                            "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "");
                }

                // onStart sees an empty list only on a first page; then, for the latest list only,
                // the "latest" cache is cleared before new items are stored, and the spinner is
                // shown.
                WallpaperListTask2 fetchTask = new WallpaperListTask2(new OnWallpapersLoadedListener() {
                    @Override
                    public void onStart() {
                        if (wallpapers.size() == 0) {
                            if (listType == 0)
                                wallDb.clearWallpapers("latest");
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResult(final String success,
                            final String verifyStatus,
                            final String message, final ArrayList<Wallpaper> wallpaperList, final int totalCount) {

                        // A result that arrives after the fragment has left its activity is
                        // dropped, and loadingInProgress is then not cleared.
                        if (getActivity() != null) {
                            if (success.equals("1")) {
                                // A verify status of "-1" on a successful reply shows the
                                // unauthorised-access dialog and adds nothing.
                                if (verifyStatus.equals("-1")) {
                                    apiClient.showErrorDialog(getString(R.string.error_unauth_access),
                                            message);

                                } else {
                                    // An empty page ends paging; updateEmptyState then shows the
                                    // empty text only if no items were loaded before.
                                    if (wallpaperList.size() == 0) {
                                        endReached = true;
                                        try {
                                            wallAdapter.showEndOfList();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        updateEmptyState();
                                    } else {
                                        // List changes and the adapter update run on the UI
                                        // thread, since the adapter reads these lists during
                                        // layout.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The whole page is added before the loop, so
                                                // allWallpapers.size() already equals totalCount on
                                                // the last page; with totalCount 24, adInterval 12
                                                // and two pages of 12, a slot goes in after item 12
                                                // but not after item 24.
                                                allWallpapers.addAll(wallpaperList);
                                                for (int i = 0; i < wallpaperList.size(); i++) {
                                                    // Every received item is stored under "latest"
                                                    // whatever listType is, which is the cache the
                                                    // offline path reads.
                                                    wallDb.addWallpaper(wallpaperList.get(i), "latest");
                                                    wallpapers.add(wallpaperList.get(i));
                                                    if (AppConfig.isNativeAd || AppConfig.isFbNativeAd) {
                                                        // Example with adInterval 12: start is the index just
                                                        // after the last null slot, or 0 when there is none.
                                                        // After the 12th item a null goes in at index 12.
                                                        // The next null goes in at index 25, after 12 more
                                                        // items.
                                                        int start = wallpapers.lastIndexOf(null);
                                                        start++;

                                                        int gap = wallpapers.size() - start;
                                                        // A null entry is added after every adInterval
                                                        // wallpapers. That makes wallpapers longer than
                                                        // allWallpapers, which holds only the received
                                                        // items.
                                                        if (gap % adInterval == 0) {
                                                            // no ad slot after the very last item of the whole list
                                                            if (wallpaperList.size() - 1 == i
                                                                    && allWallpapers.size() == totalCount) {

                                                            } else {
                                                                wallpapers.add(null);
                                                            }
                                                        }
                                                    }
                                                }
                                                // page advances only after a non-empty page, so a
                                                // failed or empty reply retries the same page later.
                                                page = page + 1;
                                                refreshAdapter();
                                            }
                                        });
                                    }
                                }
                            } else {
                                updateEmptyState();
                            }
                            // These run for every result that arrives while attached, errors
                            // included, and may run before the posted runnable above.
                            progressBar.setVisibility(View.GONE);
                            loadingInProgress = false;
                        }
                    }
                }, callObj);
                // The task runs asynchronously; its results come back through the listener above.
                fetchTask.execute();
            } else {
                if (listType == 0) {
                    // Offline, the list is replaced by cached "latest" items; only the second
                    // argument ("", "views" or "rate") differs between list kinds.
                    wallpapers = wallDb.getWallpapers("latest",
                            "", wallType, colorIds);
                } else if (listType == 1) {
                    wallpapers = wallDb.getWallpapers("latest",
                            "views", wallType, colorIds);
                } else if (listType == 2) {
                    wallpapers = wallDb.getWallpapers("latest",
                            "rate", wallType, colorIds);
                }
                // No ad slots are added offline, so both lists end up holding the same items.
                allWallpapers.clear();
                allWallpapers.addAll(wallpapers);
                refreshAdapter();
                // Cached items arrive in one step, so paging is switched off until the next reset.
                endReached = true;
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the adapter unless refreshing is set, in which case the current adapter is only
     * notified; rebuilding resets the grid and reruns the entry animation.
     */
    public void refreshAdapter() {
        if (!refreshing) {
            wallAdapter = new WallpaperAdapter2(getActivity(), wallType, wallpapers,
                    new ItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // Item taps go to the AppHelper with the adapter position and an empty
                            // string.
                            apiClient.handleItemClick(position, "");
                        }
                    });
            AnimationAdapter animatedAdapter = new ScaleInAnimationAdapter(
                    wallAdapter);
            // First-only animation plays the 500 ms overshoot scale only when an item first
            // appears, not on every rebind while scrolling.
            animatedAdapter.setFirstOnly(true);
            animatedAdapter.setDuration(500);
            animatedAdapter.setInterpolator(new OvershootInterpolator(.9f));
            wallRecycler.setAdapter(animatedAdapter);
            // Visibility is updated only on the rebuild path; appended pages leave the grid
            // already visible.
            updateEmptyState();
        } else {
            wallAdapter.notifyDataSetChanged();
        }
    }

    private void setupColorsPanel() {
        // The color panel is set up only when colors are enabled and the list is not empty;
        // otherwise the whole panel is hidden.
        if (AppConfig.colorsEnabled && AppConfig.colorList.size() > 0) {
            colorsRecycler.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false);
            colorsRecycler.setLayoutManager(llm);
            colorsRecycler.setNestedScrollingEnabled(false);
            colorsAdapter = new ColorAdapter(getActivity(), AppConfig.colorList);
            colorsRecycler.setAdapter(colorsAdapter);

            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Go takes the selected ids, empties both lists and loads again from page 1;
                    // for the local list kind it re-reads the store with the new ids.
                    colorIds = colorsAdapter.getSelectedColorIds();
                    wallpapers.clear();
                    allWallpapers.clear();
                    if (wallAdapter != null)
                        wallAdapter.notifyDataSetChanged();

                    if (listType != 3) {
                        page = 1;
                        refreshing = false;
                        endReached = false;
                    }

                    loadWallpapers();
                }
            });

            // A tap only toggles a color in the adapter; the filter is applied when Go is pressed.
            colorsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(
                    getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    colorsAdapter.toggleColor(position);
                }
            }));
        } else {
            colorsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Always hides the spinner, then shows either the empty text or the grid; null ad slots count
     * toward the size, but they only follow real items.
     */
    private void updateEmptyState() {
        progressBar.setVisibility(View.INVISIBLE);
        if (wallpapers.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            wallRecycler.setVisibility(View.GONE);
        } else {
            wallRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The list kind travels in the arguments bundle under "pos", which onCreateView reads into
     * listType.
     */
    static WallpaperFragment newInstance(int pos) {
        WallpaperFragment f = new WallpaperFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onDestroyView() {
        // The adapter's ads are released before the view is destroyed; the adapter may be null if
        // no load has finished.
        if (wallAdapter != null)
            wallAdapter.destroyAds();

        super.onDestroyView();
    }
}
