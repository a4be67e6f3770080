/*
 * Pages through one category's wallpapers, sending the current page, colour ids, wall type and
 * category id in each request. Two lists grow together: wallpapers is the adapter's own list with
 * null ad slots, and allWallpapers holds only real wallpapers and feeds the details screen. The
 * endless scroll listener asks for the next page after a one second delay, and the colour Go
 * button resets the lists, page and flags before loading page 1 again. The refreshing flag decides
 * whether refreshAdapter builds a new adapter or only notifies the existing one.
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
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.hdlivewallpaper.SearchWallActivity;
import com.prisanex.hdlivewallpaper.WallPaperDetailsActivity;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.DisplayHelper;
import com.prisanex.utils.EndlessScrollListener;
import com.prisanex.utils.RecyclerItemClickListener;

import app.adapter.ColorAdapter;
import app.adapter.WallpaperAdapter2;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.items.Wallpaper;
import app.remote.tasks.WallpaperListTask2;
import app.wallpaper.interfaces.ItemClickListener;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import java.util.ArrayList;

/**
 * Paged wallpaper grid of one category (argument "cid"), with the colour filter.
 */
public class CategoryWallpapersFragment extends Fragment {

    private RecyclerView wallRecycler;
    private GridLayoutManager gridManager;
    /**
     * wallpapers is handed to the adapter by reference; allWallpapers stays free of nulls so
     * positions can be mapped into it.
     */
    private ArrayList<Wallpaper> wallpapers, allWallpapers;
    /**
     * cid stays "" without arguments; colorIds holds the selection read when Go was last pressed.
     */
    private String cid = "", colorIds = "", wallType;
    /**
     * page is the next page to request, advanced after each non-empty result; adInterval is
     * replaced by the configured click count when ads are on.
     */
    private int page = 1, adInterval = 12;
    /**
     * endReached stops further requests; refreshing false makes the next refreshAdapter build a
     * fresh adapter.
     */
    private boolean endReached = false, refreshing = false;
    private View progressBar;
    private TextView emptyView;
    private FloatingActionButton fab;
    private AppHelper apiClient;
    private ColorAdapter colorsAdapter;
    private WallpaperAdapter2 wallAdapter;

    /**
     * Submitting hands the query to the search screen through AppConfig; text changes return false
     * and are left to the SearchView.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            AppConfig.searchQuery = s;
            startActivity(new Intent(getActivity(), SearchWallActivity.class));
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };

    public CategoryWallpapersFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so only the search item remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The action view collapses back into the search icon when closed.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // The AdMob count wins when both ad types are enabled.
        if (AppConfig.isNativeAd)
            adInterval = AppConfig.nativeAdClickCount;
        else if (AppConfig.isFbNativeAd)
            adInterval = AppConfig.fbNativeAdClickCount;

        if (getArguments() != null)
            cid = getArguments().getString("cid", "");

        // The adapter position received here includes ad slots, so it is mapped before being sent
        // to the details screen.
        apiClient = new AppHelper(getActivity(), new OnWallpaperClickListener() {
            @Override
            public void onClick(int position, String type) {
                Intent intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                // getIndexOf converts the adapter position into an index in allWallpapers: with
                // adInterval 12 the null at position 12 shifts later items, so position 13 maps to
                // index 12.
                intent.putExtra("pos", wallAdapter.getIndexOf(position, allWallpapers));
                intent.putExtra("page", page);
                // The details screen does not page further through a category.
                intent.putExtra("pos_type", -1);
                intent.putExtra("wallType", wallType);
                intent.putExtra("color_ids", colorIds);
                AppConfig.detailWallpapers.clear();
                AppConfig.detailWallpapers.addAll(allWallpapers);
                startActivity(intent);
            }
        });
        // These two list objects are kept for the fragment's life; the Go button clears them
        // rather than replacing them, so the adapter's reference stays valid.
        wallpapers = new ArrayList<>();
        allWallpapers = new ArrayList<>();

        fab = rootView.findViewById(R.id.fab);
        progressBar = rootView.findViewById(R.id.pb_wall);
        emptyView = rootView.findViewById(R.id.tv_empty_wall);
        wallRecycler = rootView.findViewById(R.id.rv_wall);
        wallRecycler.setHasFixedSize(true);

        wallType = new DisplayHelper(getActivity()).getWallType();
        // Span count matches the column count the adapter used for its item width.
        gridManager = new GridLayoutManager(getActivity(), wallType.equals(getString(R.string.landscape)) ? 2 : 3);
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad slots and the footer take the whole row.
                return (wallAdapter.getItemViewType(position) >= 1000 || wallAdapter.isLoadingRow(position))
                        ? gridManager.getSpanCount() : 1;
            }
        });
        wallRecycler.setLayoutManager(gridManager);
        wallRecycler.setNestedScrollingEnabled(false);
        wallRecycler.addOnScrollListener(new EndlessScrollListener(gridManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // After the delay refreshing is set first, so refreshAdapter only notifies the
                // adapter about the appended page.
                if (!endReached) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = true;
                            loadWallpapers();
                        }
                    }, 1000);
                } else {
                    // Once the end is reached, scrolling only keeps the footer hidden.
                    wallAdapter.showEndOfList();
                }
            }
        });
        wallRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll-to-top button appears once the first visible position is 7 or more.
                if (gridManager.findFirstVisibleItemPosition() > 6)
                    fab.show();
                else
                    fab.hide();
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wallRecycler.smoothScrollToPosition(0);
            }
        });

        // The colour strip is set up before the first load, and the options menu is turned on
        // last.
        setupColors(rootView);
        loadWallpapers();
        setHasOptionsMenu(true);
        return rootView;
    }

    private void loadWallpapers() {
        // Offline, no request is made: refreshAdapter still runs so an adapter exists, and the
        // list is marked finished so scrolling stops asking.
        if (!apiClient.isNetworkAvailable()) {
            refreshAdapter();
            wallAdapter.showEndOfList();
            endReached = true;
            progressBar.setVisibility(View.GONE);
            return;
        }
        new WallpaperListTask2(new OnWallpapersLoadedListener() {
            @Override
            public void onStart() {
                // The full-screen spinner shows only for an empty list; later pages use the footer
                // spinner.
                if (wallpapers.size() == 0)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Wallpaper> list, int total) {
                // Results that arrive after the fragment is detached are dropped before any view
                // or resource is touched.
                if (getActivity() == null)
                    return;
                // Result "1" means the request succeeded; status "-1" shows the
                // unauthorised-access dialog; an empty page marks the end.
                if (!result.equals("1")) {
                    updateEmptyState();
                } else if (status.equals("-1")) {
                    apiClient.showErrorDialog(getString(R.string.error_unauth_access), message);
                } else if (list.size() == 0) {
                    endReached = true;
                    if (wallAdapter != null)
                        wallAdapter.showEndOfList();
                    updateEmptyState();
                } else {
                    allWallpapers.addAll(list);
                    // The count since the last ad slot is size minus (lastIndexOf(null) + 1), with
                    // -1 when there is none. With adInterval 12 the twelfth wallpaper gives 12 - 0
                    // = 12, so a null goes at index 12; twelve more make size 25 and 25 - 13 = 12,
                    // so the next null goes at index 25. The end test compares allWallpapers with
                    // the server's total.
                    for (int i = 0; i < list.size(); i++) {
                        wallpapers.add(list.get(i));
                        // An ad slot after every adInterval wallpapers, but not after the very last one.
                        if ((AppConfig.isNativeAd || AppConfig.isFbNativeAd)
                                && (wallpapers.size() - (wallpapers.lastIndexOf(null) + 1)) % adInterval == 0
                                && !(i == list.size() - 1 && allWallpapers.size() == total))
                            wallpapers.add(null);
                    }
                    // The page advances only when a non-empty page was added, so a failed request
                    // retries the same page.
                    page++;
                    refreshAdapter();
                }
                // The spinner is hidden after every result except a detached fragment.
                progressBar.setVisibility(View.GONE);
            }
        }, apiClient.getApiRequest("get_wallpaper_by_cat", page, colorIds, wallType, cid, "", "", "", "", "", "", "",
                AppConfig.currentUser.getId(), "")).execute();
    }

    private void refreshAdapter() {
        // A first load (or a new colour filter) builds a new adapter; later pages only notify it.
        if (!refreshing) {
            // A new adapter over the same wallpapers list also makes a new ad request.
            wallAdapter = new WallpaperAdapter2(getActivity(), wallType, wallpapers, new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    apiClient.handleItemClick(position, "");
                }
            });
            AnimationAdapter animatedAdapter = new ScaleInAnimationAdapter(wallAdapter);
            // Only items appearing for the first time are animated, so rebinding on scroll stays
            // still.
            animatedAdapter.setFirstOnly(true);
            animatedAdapter.setDuration(500);
            animatedAdapter.setInterpolator(new OvershootInterpolator(.9f));
            wallRecycler.setAdapter(animatedAdapter);
            // The empty text or the grid is shown according to the list just attached.
            updateEmptyState();
        } else {
            // Appended entries are shown by rebinding the whole list.
            wallAdapter.notifyDataSetChanged();
        }
    }

    private void setupColors(View rootView) {
        RelativeLayout colorsLayout = rootView.findViewById(R.id.layout_colors);
        // With colours off or none loaded the strip is hidden and colorsAdapter stays null; the Go
        // button is never wired.
        if (!AppConfig.colorsEnabled || AppConfig.colorList.size() == 0) {
            colorsLayout.setVisibility(View.GONE);
            return;
        }
        RecyclerView colorsRecycler = rootView.findViewById(R.id.rv_wall_colors);
        colorsRecycler.setHasFixedSize(true);
        colorsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        colorsRecycler.setNestedScrollingEnabled(false);
        // The adapter reads the shared AppConfig.colorList directly.
        colorsAdapter = new ColorAdapter(getActivity(), AppConfig.colorList);
        colorsRecycler.setAdapter(colorsAdapter);
        colorsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A tap only toggles the selection; nothing is loaded until Go is pressed.
                        colorsAdapter.toggleColor(position);
                    }
                }));

        Button goButton = rootView.findViewById(R.id.button_colors_go);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new colour filter starts again from page 1.
                colorIds = colorsAdapter.getSelectedColorIds();
                wallpapers.clear();
                allWallpapers.clear();
                // The lists were cleared under the adapter, so it is told at once, before the new
                // request returns.
                if (wallAdapter != null)
                    wallAdapter.notifyDataSetChanged();
                page = 1;
                // With refreshing false the first new page builds a fresh adapter, and with
                // endReached false paging can continue.
                refreshing = false;
                endReached = false;
                loadWallpapers();
            }
        });
    }

    private void updateEmptyState() {
        // INVISIBLE hides the spinner while keeping its space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
        if (wallpapers.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            wallRecycler.setVisibility(View.GONE);
        } else {
            wallRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is null when no load has built one yet.
        if (wallAdapter != null)
            wallAdapter.destroyAds();
        super.onDestroy();
    }
}
