/*
 * Wallpaper search screen with a grid of two columns in landscape and three otherwise, chosen from
 * DisplayHelper's wall type. onCreate sets up the ad interval, grid and toolbar, plus an optional
 * color row whose Go button sends the selected color ids with the next search. loadWallpapers
 * sends a "search_wallpaper" request with the query, colorFilter and orientation. It clears items
 * and loadedItems when the request starts, then refills them, adding null ad placeholders when
 * native ads are on. setupAdapter creates the adapter on the first call and only notifies it
 * afterward. itemClickListener copies loadedItems into AppConfig.detailWallpapers and opens
 * WallPaperDetailsActivity.
 */
package com.prisanex.hdlivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ColorAdapter;
import app.adapter.WallpaperAdapter2;
import app.wallpaper.interfaces.ItemClickListener;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.items.Wallpaper;
import app.remote.tasks.WallpaperListTask2;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.DisplayHelper;
import com.prisanex.utils.RecyclerItemClickListener;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

public class SearchWallActivity extends AppCompatActivity {
	AppHelper utils;
	GridLayoutManager layoutManager;
	RecyclerView recyclerView, colorsRecyclerView;
	WallpaperAdapter2 adapter;
	ArrayList<Wallpaper> items;
	ArrayList<Wallpaper> loadedItems;
	ProgressBar progressBar;
	TextView emptyView;
	/**
	 * Read once in onCreate. It sets the column count and is passed to both the adapter and the
	 * search request.
	 */
	String orientation;
	DisplayHelper settings;
	/**
	 * Only used when native ad rows are on, where onCreate replaces it from AppConfig.
	 */
	private int adInterval = 12;
	Toolbar toolbar;
	RelativeLayout colorsLayout;
	Button colorsGoButton;
	OnWallpaperClickListener itemClickListener;
	ColorAdapter colorsAdapter;
	/**
	 * Empty until the Go button is pressed; then it holds colorsAdapter.getSelectedColorIds() and
	 * is sent with every later request.
	 */
	String colorFilter = "";
	/**
	 * Returning false on text change leaves typing to the SearchView's default handling. A submit
	 * stores the query globally and reloads.
	 */
	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
        public boolean onQueryTextChange(String pattern) {
            return false;
        }
		@Override
        public boolean onQueryTextSubmit(String pattern) {
			AppConfig.searchQuery = pattern;
			loadWallpapers();
            return true;
        }
	};
	
	@Override 
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wall_by_cat);
		// Item Interval For Native Ad Rows
		if (AppConfig.isNativeAd) {
			// adInterval is the modulus in loadWallpapers, so the configured count must be above
			// zero when native ad rows are on.
			adInterval = AppConfig.nativeAdClickCount;
		} else if (AppConfig.isFbNativeAd) {
			adInterval = AppConfig.fbNativeAdClickCount;
		}
		settings = new DisplayHelper(this);
		orientation = settings.getWallType();
		layoutManager = new GridLayoutManager(this, 3);
		// Landscape passes 2 to layoutManager.setSpanCount, and any other orientation passes 3.
		if (orientation.equals(getString(R.string.landscape))) {
			layoutManager.setSpanCount(2);
		} else {
			layoutManager.setSpanCount(3);
		}
		// The lookup reads adapter, which is assigned in setupAdapter before any adapter is set on
		// the grid.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
		    @Override
		    public int getSpanSize(int position) {
		        // Entries with adapter.getItemViewType of 1000 or more take layoutManager.getSpanCount() spans, and all
		        // others take one.
		        return (adapter.getItemViewType(position) >= 1000) ? layoutManager.getSpanCount() : 1;
		    }
		});
		/*
		 * Create OnItemClickListener for RecyclerView
		 */
		itemClickListener = new OnWallpaperClickListener() {
			@Override
			public void onClick(int position, String action) {
				// position counts entries of items, including null ad rows. The "pos" sent comes
				// from adapter.getIndexOf checked against loadedItems, the list passed to the
				// details screen.
				int wpos = adapter.getIndexOf(position, loadedItems);
				Intent intent = new Intent(SearchWallActivity.this, WallPaperDetailsActivity.class);
				intent.putExtra("pos", wpos);
				intent.putExtra("page", 0);
				// Replaced rather than appended, so detailWallpapers holds exactly this search's
				// results. page 0 is sent with every tap.
				AppConfig.detailWallpapers.clear();
				AppConfig.detailWallpapers.addAll(loadedItems);
				startActivity(intent);
			}
		};
		// Initialize AppHelper
		utils = new AppHelper(this, itemClickListener);
		utils.applyWindowStyle(getWindow());
		utils.applyNavigationStyle(getWindow());
		/*
		 * Setup ToolBar Title
		 */
		toolbar = (Toolbar) findViewById(R.id.toolbar_wall_by_cat);
        toolbar.setTitle(getString(R.string.search));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Show Banner Ad In Container Layout
        LinearLayout lladSearch = (LinearLayout) findViewById(R.id.ll_ad_search);
        utils.showBannerAd(lladSearch);
        // Initialize Items Array
        items = new ArrayList<Wallpaper>();
        loadedItems = new ArrayList<Wallpaper>();
        // Setup Colors RecyclerView
        colorsLayout = (RelativeLayout) findViewById(R.id.layout_colors);
        // The color row appears only when colors are enabled and the list is not empty. Otherwise
        // the layout is hidden, and colorsRecyclerView, colorsAdapter and colorsGoButton stay
        // null.
        if (AppConfig.colorsEnabled && AppConfig.colorList.size() > 0) {
            colorsRecyclerView = (RecyclerView) findViewById(R.id.rv_wall_colors);
            colorsRecyclerView.setHasFixedSize(true);
            LinearLayoutManager colorsLayoutManager = new LinearLayoutManager(this, 
            		LinearLayoutManager.HORIZONTAL, false);
            colorsRecyclerView.setLayoutManager(colorsLayoutManager);
            colorsRecyclerView.setNestedScrollingEnabled(false);
            colorsAdapter = new ColorAdapter(this, AppConfig.colorList);
            colorsRecyclerView.setAdapter(colorsAdapter);
            colorsGoButton = (Button) findViewById(R.id.button_colors_go);
            colorsGoButton.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    // Pressing Go takes the current selection, empties both lists and notifies any
                    // existing adapter before reloading. This keeps the grid from showing rows for
                    // entries that were just removed.
                    colorFilter = colorsAdapter.getSelectedColorIds();
        			items.clear();
					loadedItems.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					loadWallpapers();
                }
            });
            colorsRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, 
            		new RecyclerItemClickListener.OnItemClickListener() {                
                @Override
                public void onItemClick(View view, int position) {
                	// A tap only toggles a color's selection. No request is sent until Go is
                	// pressed.
                	colorsAdapter.toggleColor(position);
                }
            }));
        } else {
            colorsLayout.setVisibility(View.GONE);
        }
        // UI References
        progressBar = (ProgressBar) findViewById(R.id.pb_wallcat);
        emptyView = (TextView) findViewById(R.id.tv_empty_wallcat);
        recyclerView = (RecyclerView) findViewById(R.id.rv_wall_by_cat);
        recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		// The initial load runs with an empty colorFilter and the current AppConfig.searchQuery.
		loadWallpapers();
	}
	
	/**
	 * Each call sends a new request. onStart empties both lists and hides the grid and empty view
	 * while the progress bar shows.
	 */
	private void loadWallpapers() {
		if(utils.isNetworkAvailable()) {
			WallpaperListTask2 loadTask = new WallpaperListTask2(new OnWallpapersLoadedListener() {
				@Override
				public void onStart() {
					items.clear();
					loadedItems.clear();
					recyclerView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
				@Override
				public void onResult(String success, String status, String resp, 
					ArrayList<Wallpaper> wallpapers, int totalWallpapers) {
					if (success.equals("1")) {
						if (!status.equals("-1")) {
							loadedItems.addAll(wallpapers);
							if (AppConfig.isNativeAd || AppConfig.isFbNativeAd) {
								// Insert a null placeholder after every adInterval items
								for (int i=0; i < wallpapers.size(); i++) {
									items.add(wallpapers.get(i));
									// The count since the last placeholder decides when to add
									// one. With adInterval 5, the 5th result gives size 5,
									// lastIndexOf -1, (5 - 0) % 5 = 0, so a null goes at index 5.
									// The 10th result makes size 11, giving (11 - 6) % 5 = 0, so
									// another null is added.
									int adIndex = items.lastIndexOf(null);
									int newAdIndex = (items.size() - (adIndex + 1)) % adInterval;
									// The placeholder is skipped after the result whose index+1
									// equals the server-reported totalWallpapers.
									if (newAdIndex == 0 && (i+1) != totalWallpapers) {
										items.add(null);
									}
								}
							} else {
								items.addAll(wallpapers);
							}
							setupAdapter();
						} else {
							// On a "-1" status only the dialog appears. The grid stays hidden from
							// onStart because setupAdapter is not called.
							utils.showErrorDialog(getString(R.string.error_unauth_access), 
		        					resp);
				        }
					} else {
				        // items was cleared in onStart, so this shows the empty view.
				        updateEmptyView();
				    }
					progressBar.setVisibility(View.GONE);
				}
			}, utils.getApiRequest("search_wallpaper", 0, colorFilter, orientation, "", 
					AppConfig.searchQuery.replace(" ", "%20"), "", "", "", "", "", 
					"", AppConfig.currentUser.getId(), ""));
			loadTask.execute();
        } else {
        	// Offline, no request is sent. The grid is refreshed from the lists as they stand,
        	// which are empty on first open.
        	setupAdapter();
        	progressBar.setVisibility(View.GONE);
        }
	}

	private void updateEmptyView() {
        if (items.size() == 0) {
        	emptyView.setVisibility(View.VISIBLE);
        	recyclerView.setVisibility(View.GONE);
        } else {
	        recyclerView.setVisibility(View.VISIBLE);
	        emptyView.setVisibility(View.GONE);
        }
    }
	
	/**
	 * The first call creates the adapter over items and wraps it in the scale-in animation. Later
	 * calls only notify the existing adapter after items has been refilled in place, so the grid
	 * keeps its adapter across searches.
	 */
	public void setupAdapter() {
		if (adapter == null) {
			adapter = new WallpaperAdapter2(this, orientation, items, 
					new ItemClickListener() {
				@Override
	            public void onItemClick(int postion) {
					utils.handleItemClick(postion, "");
	            }
			});
			AnimationAdapter animAdapter = new ScaleInAnimationAdapter(adapter);
			animAdapter.setFirstOnly(true);
			animAdapter.setDuration(500);
			animAdapter.setInterpolator(new OvershootInterpolator(.9f));
	        recyclerView.setAdapter(animAdapter);
		} else {
			adapter.notifyDataSetChanged();
		}
        // Runs on both paths, so the choice between grid and empty text always follows the current
        // size of items.
        updateEmptyView();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps the search item from being added twice if the menu is built again.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem menuItemSearch = menu.findItem(R.id.menu_search);
        menuItemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menuItemSearch.getActionView();
        // The search field opens expanded with the current query. Passing false to setQuery avoids
        // resubmitting it.
        menuItemSearch.expandActionView();
        searchView.setQuery(AppConfig.searchQuery, false);
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            // The toolbar's up arrow behaves like the back button.
	            onBackPressed();
	            return true;
	        default:
				return super.onOptionsItemSelected(item); 
    	}
    }
	
	@Override
    public void onDestroy() {
        // adapter stays null until setupAdapter first runs, which happens only after a successful
        // reply or when loading offline.
        if (adapter != null)
            adapter.destroyAds();
        super.onDestroy();
    }
}
