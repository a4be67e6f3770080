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
import app.main.listeners.ItemClickListener;
import app.main.listeners.OnWallpaperClickListener;
import app.main.listeners.WallpaperFetchListener;
import app.main.models.WallpaperItem;
import app.remote.tasks.WallpaperListTask;

import java.util.ArrayList;

public class FavouriteWallpapersFragment extends Fragment {

    private WallpaperAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private FloatingActionButton scrollTopFab;
    private Boolean isRefreshing = false, hasRequested = false, isVisibleToUser = false;

    private ArrayList<WallpaperItem> items;
    private ArrayList<WallpaperItem> loadedItems;
    private AppInitializer favouritesDb;
    private AppHelper apiHelper;
    private GridLayoutManager gridLayoutManager;
    private int pageNumber = 1, columnCount = 12;
    private RelativeLayout colorsLayout;
    /**
     * This is static, so it is shared by every instance. This class only ever sets it to true.
     */
    public static Boolean noMorePosts = false;


    /**
     * Online, fetches the page at pageNumber and appends it. Offline, shows the local favourites
     * instead and stops paging.
     */
    private void loadPosts() {
        if (apiHelper.isOnline()) {

            WallpaperListTask WallpaperListTask = new WallpaperListTask(new WallpaperFetchListener() {
                @Override
                public void onStart() {
                    // The spinner is shown only for the first page. Later pages rely on
                    // adapter.hideProgress() and the end-of-list row.
                    if (items.size() == 0) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String result, String success, String msg, ArrayList<WallpaperItem> arrayList, int total) {

                    if (k() == null) return;

                    if (result.equals("1")) {
                        if (success.equals("-1")) {
                            apiHelper.showError(V(R.string.error_unauth_access), msg);
                        } else {
                            if (arrayList.size() != 0) {
                                for (int i = 0; i < arrayList.size(); i++) {
                                    items.add(arrayList.get(i));

                                    // A null entry is shown as a full-width row after every columnCount items
                                    if (AppConfig.insertSpacerRows || AppConfig.insertAltSpacerRows) {
                                        // The count restarts after the most recent null. With none
                                        // yet, lastIndexOf gives -1, so counting starts at 0. With
                                        // columnCount 12, a null follows the 12th, 24th, 36th real
                                        // item, and so on.
                                        int addIndex = items.lastIndexOf(null);
                                        if ((items.size() - (addIndex + 1)) % columnCount == 0) {
                                            // No spacer is added after the final item of a page
                                            // when loadedItems.size() already equals total.
                                            if (!(arrayList.size() - 1 == i && loadedItems.size() == total))
                                                items.add(null);
                                        }
                                    }

                                }
                                // loadedItems holds only real items, without spacer nulls. The
                                // detail screen indexes into this list.
                                loadedItems.addAll(arrayList);
                                // pageNumber advances only after a non-empty page. An empty page
                                // ends paging through noMorePosts instead.
                                pageNumber++;
                                refreshAdapter();
                            } else {
                                noMorePosts = true;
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
            }, apiHelper.buildParams("get_favorite_post", pageNumber, "", "", "", "", "", "", "", "", "", "", AppConfig.user.getId(), "gif"));
            WallpaperListTask.execute();

        } else {
            // This replaces items rather than appending to them. Setting noMorePosts stops the
            // scroll listener from asking for more.
            items = favouritesDb.getFavourites();
            refreshAdapter();
            noMorePosts = true;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        // Sets the spacer interval. The default of 12 is used only when neither spacer option is
        // on.
        if (AppConfig.insertSpacerRows)
            columnCount = AppConfig.spacerRowInterval;
        else if (AppConfig.insertAltSpacerRows)
            columnCount = AppConfig.altSpacerRowInterval;

        OnWallpaperClickListener onWallpaperClickListener = new OnWallpaperClickListener() {
            @Override
            public void onWallpaperClick(int position, String color) {
                // The adapter position includes spacer nulls, so it is mapped to an index into
                // loadedItems. That index matches AppConfig.detailItems as filled below.
                int pos = adapter.indexOfItem(position, loadedItems);
                Intent intent = new Intent(k(), GIFsDetailsActivity.class);
                intent.putExtra("pos", pos);
                AppConfig.detailItems.clear();
                AppConfig.detailItems.addAll(loadedItems);
                startActivity(intent);
            }
        };

        favouritesDb = new AppInitializer(k());
        apiHelper = new AppHelper(k(), onWallpaperClickListener);
        items = new ArrayList<>();
        loadedItems = new ArrayList<>();

        colorsLayout = view.findViewById(R.id.layout_colors);
        colorsLayout.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.pb_wall);
        emptyView = view.findViewById(R.id.tv_empty_wall);
        scrollTopFab = view.findViewById(R.id.fab);
        recyclerView = view.findViewById(R.id.rv_wall);

        recyclerView.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(k(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions where adapter.g(position) is 1000 or more take the whole row, and so
                // does the last position. Every other position takes one of the 3 columns.
                return adapter.g(position) < 1000 && !adapter.isLastPosition(position) ? 1 : gridLayoutManager.T2();
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.k(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // isRefreshing is set before loading so refreshAdapter updates the existing
                // adapter. Building a new adapter through setAdapter would jump the list back to
                // the top.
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
        recyclerView.k(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (gridLayoutManager.Y1() > 6)
                    scrollTopFab.t();
                else
                    scrollTopFab.l();
            }
        });

        scrollTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.r1(0);
            }
        });

        // Posts load at most once per instance. They load here if visibility arrived before the
        // view existed, otherwise in O1. hasRequested blocks the second path.
        if (isVisibleToUser && !hasRequested) {
            loadPosts();
            hasRequested = true;
        }

        return view;
    }

    @Override
    public void A0() {
        if (adapter != null)
            adapter.destroyAdmobAds();
        super.A0();
    }

    @Override
    public void O1(boolean isVisibleToUser) {
        // The flag is stored even when no load happens, so onCreateView can act on it later.
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && (d0())
                && !hasRequested) {
            loadPosts();
            hasRequested = true;
        }
        super.O1(isVisibleToUser);
    }

    private void updateEmptyState() {
        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    public void refreshAdapter() {
        // Only the first fill builds an adapter and its animation wrapper. Pages loaded by
        // scrolling reuse it.
        if (!isRefreshing) {
            adapter = new WallpaperAdapter(k(), items, new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    apiHelper.openItem(position, "");
                }
            });
            // Items animate in over 500 ms with an overshoot tension of 0.9.
            k.a.a.a.a animationAdapter = new k.a.a.a.b(adapter);
            animationAdapter.z(true);
            animationAdapter.y(500);
            animationAdapter.A(new OvershootInterpolator(.9f));
            recyclerView.setAdapter(animationAdapter);

            updateEmptyState();

        } else {
            adapter.j();
        }
    }
}
