/*
 * Loads the signed-in user's favourites page by page from a remote task and shows them in a
 * three-column grid. Each fetched item is also written to a local store, and that store alone is
 * shown when there is no network. items feeds the adapter and can hold null spacer entries between
 * real items. loadedItems holds only the real items, and clicks are mapped through it before they
 * open GIFsDetailsActivity. The first load starts once, when the fragment becomes visible. Later
 * pages come from the endless scroll listener. refreshAdapter builds the adapter on the first load
 * and only notifies it on later ones.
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

import app.adapter.WallpaperAdapter;
import app.wallpaper.interfaces.ItemClickListener;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.interfaces.WallpaperFetchListener;
import app.remote.items.WallpaperItem;
import app.remote.tasks.WallpaperListTask;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import java.util.ArrayList;

public class FavouriteWallpapersFragment extends Fragment {

    private WallpaperAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private FloatingActionButton scrollTopFab;
    /**
     * isRefreshing turns true on the first scroll-triggered load and never resets. From then on,
     * refreshAdapter notifies the existing adapter instead of replacing it.
     */
    private Boolean isRefreshing = false, hasRequested = false, isVisibleToUser = false;

    private ArrayList<WallpaperItem> items;
    private ArrayList<WallpaperItem> loadedItems;
    private AppInitializer favouritesDb;
    private AppHelper apiHelper;
    private GridLayoutManager gridLayoutManager;
    /**
     * pageNumber is the page sent with the next request. It only advances after a non-empty page,
     * so a failed reply lets a later scroll retry the same page.
     */
    private int pageNumber = 1, adInterval = 12;
    private RelativeLayout colorsLayout;
    /**
     * Set once this screen's list has reached its end, or shows the stored copy offline.
     */
    private Boolean noMorePosts = false;


    private void loadPosts() {
        if (apiHelper.isNetworkAvailable()) {

            WallpaperListTask WallpaperListTask = new WallpaperListTask(new WallpaperFetchListener() {
                @Override
                public void onStart() {
                    // The spinner shows only for the first page. Later pages rely on the adapter's
                    // own progress row.
                    if (items.size() == 0) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onWallpapersLoaded(String result, String success, String msg, ArrayList<WallpaperItem> arrayList, int total) {

                    // The reply can arrive after the fragment has detached, and getString and the
                    // views below need an activity.
                    if (getActivity() == null) return;

                    if (result.equals("1")) {
                        // When result is "1" but success is "-1", only the dialog is shown and the
                        // list is left as it was.
                        if (success.equals("-1")) {
                            apiHelper.showErrorDialog(getString(R.string.error_unauth_access), msg);
                        } else {
                            if (arrayList.size() != 0) {
                                for (int i = 0; i < arrayList.size(); i++) {
                                    items.add(arrayList.get(i));
                                    // Each fetched item is also stored locally. That is what the
                                    // offline branch reads back.
                                    favouritesDb.addGif(arrayList.get(i));

                                    // A null entry is shown as a full-width row after every adInterval items
                                    if (AppConfig.isNativeAd || AppConfig.isFbNativeAd) {
                                        // The count restarts after the most recent null. With none
                                        // yet, lastIndexOf gives -1, so counting starts at 0. With
                                        // adInterval 12, a null follows the 12th, 24th, 36th real
                                        // item, and so on.
                                        int addIndex = items.lastIndexOf(null);
                                        if ((items.size() - (addIndex + 1)) % adInterval == 0) {
                                            // No spacer is added after the final item of a page
                                            // when loadedItems and this page together make total.
                                            if (!(arrayList.size() - 1 == i && loadedItems.size() + arrayList.size() == total))
                                                items.add(null);
                                        }
                                    }

                                }
                                // loadedItems grows only after the loop, so inside the loop it
                                // counts earlier pages only, which the total check relies on.
                                loadedItems.addAll(arrayList);
                                pageNumber++;
                                refreshAdapter();
                            } else {
                                noMorePosts = true;
                                // The adapter is still null when the very first page comes back
                                // empty, so this call can throw. The exception is caught so that
                                // updateEmptyState still runs.
                                try {
                                    adapter.hideProgress();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                updateEmptyState();
                            }
                        }

                    } else {
                        updateEmptyState();
                    }

                    progressBar.setVisibility(View.GONE);
                }
            }, apiHelper.getApiRequest("get_favorite_post", pageNumber, "", "", "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "gif"));
            WallpaperListTask.execute();

        } else {
            // This replaces the items in place rather than appending to them, so an adapter
            // already built shows them. Setting noMorePosts stops the scroll listener from asking
            // for more.
            items.clear();
            items.addAll(favouritesDb.getFavourites());
            loadedItems.clear();
            loadedItems.addAll(items);
            refreshAdapter();
            noMorePosts = true;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // This is set before any load can run, because the spacer placement reads adInterval. When
        // neither ad flag is set, the value stays 12 and no spacers are added.
        if (AppConfig.isNativeAd)
            adInterval = AppConfig.nativeAdClickCount;
        else if (AppConfig.isFbNativeAd)
            adInterval = AppConfig.fbNativeAdClickCount;

        OnWallpaperClickListener onWallpaperClickListener = new OnWallpaperClickListener() {
            @Override
            public void onClick(int position, String type) {
                // The adapter position includes spacer nulls, so it is mapped to an index into
                // loadedItems. That index matches AppConfig.gifList as filled below.
                int pos = adapter.indexOfItem(position, loadedItems);
                Intent intent = new Intent(getActivity(), GIFsDetailsActivity.class);
                intent.putExtra("pos", pos);
                AppConfig.gifList.clear();
                // The details screen reads the list from this shared field and not from the
                // intent. So it is refilled just before each launch, to match the pos taken from
                // loadedItems.
                AppConfig.gifList.addAll(loadedItems);
                startActivity(intent);
            }
        };

        // These are created here, before the first loadPosts call below can use them.
        favouritesDb = new AppInitializer(getActivity());
        apiHelper = new AppHelper(getActivity(), onWallpaperClickListener);
        items = new ArrayList<>();
        loadedItems = new ArrayList<>();

        colorsLayout = view.findViewById(R.id.layout_colors);
        // This grid hides the colour strip that its layout contains.
        colorsLayout.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.pb_wall);
        emptyView = view.findViewById(R.id.tv_empty_wall);
        scrollTopFab = view.findViewById(R.id.fab);
        recyclerView = view.findViewById(R.id.rv_wall);

        recyclerView.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions where adapter.getItemViewType(position) is 1000 or more take the whole row, and so
                // does the last position. Every other position takes one of the 3 columns.
                return adapter.getItemViewType(position) < 1000 && !adapter.isLastPosition(position) ? 1 : gridLayoutManager.getSpanCount();
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        // Each scroll-triggered load is posted 500 ms later and marks isRefreshing, so
        // refreshAdapter notifies the current adapter. Once noMorePosts is set, the listener only
        // hides the adapter's progress row.
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMorePosts)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isRefreshing = true;
                            loadPosts();
                        }
                    }, 500);
                else
                    adapter.hideProgress();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll-to-top button appears once the first visible position is past 6, for
                // example at position 7, which is the third row of three columns.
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

        // Posts load at most once per instance. They load here if visibility arrived before the
        // view existed, otherwise in setUserVisibleHint. hasRequested blocks the second path.
        if (isVisibleToUser && !hasRequested) {
            loadPosts();
            hasRequested = true;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The adapter is null if no non-empty list was ever shown.
        if (adapter != null)
            adapter.destroyAdmobAds();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        // Before the fragment is added there is no view yet. In that case only the flag is kept,
        // and onCreateView does the load.
        if (isVisibleToUser && (isAdded())
                && !hasRequested) {
            loadPosts();
            hasRequested = true;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void updateEmptyState() {
        // Spacer nulls are only added after a real item, so a size of 0 means there is nothing
        // real to show.
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * On the first load, a new adapter wrapped in a scale-in animation is set, and the empty state
     * is updated. Later calls keep the same items list and only notify the adapter, so the rows
     * the user already saw are not rebuilt or animated again.
     */
    public void refreshAdapter() {
        if (!isRefreshing) {
            adapter = new WallpaperAdapter(getActivity(), items, new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Item clicks go through apiHelper. At creation, apiHelper was given
                    // onWallpaperClickListener.
                    apiHelper.handleItemClick(position, "");
                }
            });
            AnimationAdapter animationAdapter = new ScaleInAnimationAdapter(adapter);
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
