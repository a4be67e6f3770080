/*
 * Lists the user's favourite wallpapers page by page from the "get_favorite_post" request, copying
 * each received wallpaper into the favourite cache section, which the first page clears. Offline,
 * the cached favourites are shown as one finished list. Loading starts once per view, when the
 * page is both visible and has a view; setUserVisibleHint and onCreateView share the hasRequested
 * flag for that. As in the category screen, items is the adapter's list with null ad slots, while
 * loadedItems holds only wallpapers and feeds the details screen.
 */
package app.favourite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.hdlivewallpaper.WallPaperDetailsActivity;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.DisplayHelper;
import com.prisanex.utils.EndlessScrollListener;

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
 * Page 0 of the favourites pager: the user's favourite wallpapers. They are kept in the cache
 * section "favourite", which is shown when offline.
 */
public class FavouriteGifsFragment extends Fragment {

    private WallpaperAdapter2 adapter;
    private View progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private FloatingActionButton scrollTopFab;
    private GridLayoutManager gridLayoutManager;
    /**
     * isRefreshing picks notify over rebuild, hasRequested keeps the first load to once per view,
     * isVisibleToUser records the last visibility hint, and noMorePosts stops paging.
     */
    private boolean isRefreshing, hasRequested, isVisibleToUser, noMorePosts;
    /**
     * items holds nulls as ad slots and is handed to the adapter; loadedItems holds only
     * wallpapers.
     */
    private ArrayList<Wallpaper> items, loadedItems;
    private AppInitializer favouritesDb;
    private AppHelper apiHelper;
    private String wallType;
    /**
     * The next page to request, starting at 1 for each new view.
     */
    private int pageNumber, adInterval = 12;

    private void loadPosts() {
        if (!apiHelper.isNetworkAvailable()) {
            // Cached favourites are appended to both lists without ad slots, so positions in items
            // and loadedItems match.
            items.addAll(favouritesDb.getWallpapers("favourite", "", "", ""));
            loadedItems.addAll(items);
            // On a first load this builds the adapter, so showEndOfList below has an adapter to
            // call.
            refreshAdapter();
            adapter.showEndOfList();
            noMorePosts = true;
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        new WallpaperListTask2(new OnWallpapersLoadedListener() {
            @Override
            public void onStart() {
                // The full-screen spinner shows only while nothing is listed yet.
                if (items.size() == 0)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String result, String status, String message, ArrayList<Wallpaper> list, int total) {
                // A reply that arrives after the fragment is detached is ignored.
                if (getActivity() == null)
                    return;
                if (!result.equals("1")) {
                    updateEmptyState();
                } else if (status.equals("-1")) {
                    apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                } else {
                    // The first page replaces the stored favourites.
                    if (pageNumber == 1)
                        favouritesDb.clearWallpapers("favourite");
                    // An empty page ends paging; on page 1 the cache was just cleared and stays
                    // empty.
                    if (list.size() == 0) {
                        noMorePosts = true;
                        if (adapter != null)
                            adapter.showEndOfList();
                        updateEmptyState();
                    } else {
                        // Each wallpaper is added to the cache and the adapter list in the same
                        // pass, with the same ad slot count as the category screen.
                        loadedItems.addAll(list);
                        for (int i = 0; i < list.size(); i++) {
                            favouritesDb.addWallpaper(list.get(i), "favourite");
                            items.add(list.get(i));
                            // An ad slot after every adInterval wallpapers, but not after the very last one.
                            if ((AppConfig.isNativeAd || AppConfig.isFbNativeAd)
                                    && (items.size() - (items.lastIndexOf(null) + 1)) % adInterval == 0
                                    && !(i == list.size() - 1 && loadedItems.size() == total))
                                items.add(null);
                        }
                        // The page advances only after a non-empty page was added.
                        pageNumber++;
                        refreshAdapter();
                    }
                }
                // Hidden after every attached result, including failures.
                progressBar.setVisibility(View.GONE);
            }
        }, apiHelper.getApiRequest("get_favorite_post", pageNumber, "", "", "", "", "", "", "", "", "", "",
                AppConfig.currentUser.getId(), "wallpaper")).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // The AdMob count wins when both ad types are enabled.
        if (AppConfig.isNativeAd)
            adInterval = AppConfig.nativeAdClickCount;
        else if (AppConfig.isFbNativeAd)
            adInterval = AppConfig.fbNativeAdClickCount;

        favouritesDb = new AppInitializer(getActivity());
        apiHelper = new AppHelper(getActivity(), new OnWallpaperClickListener() {
            @Override
            public void onClick(int position, String type) {
                Intent intent = new Intent(getActivity(), WallPaperDetailsActivity.class);
                // The adapter position includes ad slots; getIndexOf maps it into the null-free
                // loadedItems.
                intent.putExtra("pos", adapter.getIndexOf(position, loadedItems));
                // The details screen reads this shared list, so it is refilled before the activity
                // starts.
                AppConfig.detailWallpapers.clear();
                AppConfig.detailWallpapers.addAll(loadedItems);
                startActivity(intent);
            }
        });
        wallType = new DisplayHelper(getActivity()).getWallType();
        // A new view starts a new listing.
        items = new ArrayList<>();
        loadedItems = new ArrayList<>();
        pageNumber = 1;
        isRefreshing = false;
        noMorePosts = false;
        // Reset together with the lists so a recreated view loads again once it is visible.
        hasRequested = false;

        // The shared layout's colour filter strip is not used on this screen.
        view.findViewById(R.id.layout_colors).setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.pb_wall);
        emptyView = view.findViewById(R.id.tv_empty_wall);
        scrollTopFab = view.findViewById(R.id.fab);
        recyclerView = view.findViewById(R.id.rv_wall);
        recyclerView.setHasFixedSize(true);

        gridLayoutManager = new GridLayoutManager(getActivity(), wallType.equals(getString(R.string.landscape)) ? 2 : 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Wallpapers take one span; ad slots and the footer take the whole row.
                return adapter.getItemViewType(position) < 1000 && !adapter.isLoadingRow(position)
                        ? 1 : gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // After a half-second delay isRefreshing is set, so the new page is only notified;
                // when the end is reached, scrolling only keeps the footer hidden.
                if (!noMorePosts)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isRefreshing = true;
                            loadPosts();
                        }
                    }, 500);
                else
                    adapter.showEndOfList();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll-to-top button shows from the seventh visible position onward.
                if (gridLayoutManager.findFirstVisibleItemPosition() > 6)
                    scrollTopFab.show();
                else
                    scrollTopFab.hide();
            }
        });
        scrollTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        // Loads once per view, here if the page was made visible before its view existed.
        if (isVisibleToUser && !hasRequested) {
            // Set before loading, so a visibility hint arriving during the load does not start a
            // second one.
            hasRequested = true;
            loadPosts();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Recorded even without a view, so onCreateView can start the load later.
        this.isVisibleToUser = isVisibleToUser;
        // Loads only when the fragment is attached and has a view and no load has started for this
        // view.
        if (isVisibleToUser && isAdded() && getView() != null && !hasRequested) {
            hasRequested = true;
            loadPosts();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        // The adapter stays null when no load has built one yet.
        if (adapter != null)
            adapter.destroyAds();
        super.onDestroy();
    }

    private void updateEmptyState() {
        // Unlike the category screen, the spinner is left to the callers here.
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void refreshAdapter() {
        // Only the first fill builds the adapter; later pages notify it.
        if (!isRefreshing) {
            // Built on a first fill only; it shares items, so later pages need only a notify.
            adapter = new WallpaperAdapter2(getActivity(), wallType, items, new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    apiHelper.handleItemClick(position, "");
                }
            });
            AnimationAdapter animationAdapter = new ScaleInAnimationAdapter(adapter);
            // Only items appearing for the first time are animated.
            animationAdapter.setFirstOnly(true);
            animationAdapter.setDuration(500);
            animationAdapter.setInterpolator(new OvershootInterpolator(.9f));
            recyclerView.setAdapter(animationAdapter);
            updateEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
