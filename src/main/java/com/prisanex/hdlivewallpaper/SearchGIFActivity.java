/*
 * Shows GIF search results for AppConfig.searchQuery in a three-column grid. onCreate picks the ad
 * interval, sets up the toolbar, banner and grid, then calls loadGifs. Submitting a query in the
 * toolbar search view stores it in AppConfig.searchQuery and reloads. loadGifs clears both result
 * lists when the request starts. It then fills them from the reply and builds a fresh adapter
 * through setupAdapter on each successful load. itemClickListener, handed to AppHelper, copies
 * loadedItems into AppConfig.gifList and opens GIFsDetailsActivity at the matching index.
 */
package com.prisanex.hdlivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ImageWallAdapter;
import app.wallpaper.interfaces.ItemClickListener;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.interfaces.WallpaperFetchListener;
import app.remote.items.WallpaperItem;
import app.remote.tasks.WallpaperListTask;

import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

/**
 * GIF search results shown in a grid. With native ad rows on, items gets a null entry after
 * each run of adInterval results. loadedItems holds only the real results.
 */
public class SearchGIFActivity extends AppCompatActivity {
	AppHelper utils;
	/**
	 * Replaced by a new task on each loadGifs call.
	 */
	WallpaperListTask loader;
	GridLayoutManager layoutManager;
	RecyclerView recyclerView;
	ImageWallAdapter adapter;
	ArrayList<WallpaperItem> items;
	ArrayList<WallpaperItem> loadedItems;
	ProgressBar progressBar;
	TextView emptyView;
	/**
	 * Only used when native ad rows are on, where onCreate replaces it from AppConfig.
	 */
	private int adInterval = 12;
	Toolbar toolbar;
	RelativeLayout colorsLayout;
	OnWallpaperClickListener itemClickListener;
	/**
	 * Returning false from onQueryTextChange leaves typing to the SearchView's default handling.
	 * Only a submit triggers a request.
	 */
	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
        public boolean onQueryTextChange(String pattern) {
            return false;
        }
		@Override
        public boolean onQueryTextSubmit(String pattern) {
			// Stored globally, so the next search screen opened also starts from this query.
			AppConfig.searchQuery = pattern;
			loadGifs();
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
			// adInterval is the modulus in loadGifs, so the configured count must be above zero
			// whenever native ad rows are on.
			adInterval = AppConfig.nativeAdClickCount;
		} else if (AppConfig.isFbNativeAd) {
			adInterval = AppConfig.fbNativeAdClickCount;
		}
		/*
		 * Create OnItemClickListener for RecyclerView
		 */
		itemClickListener = new OnWallpaperClickListener() {
			@Override
			public void onClick(int position, String action) {
				// position counts entries of items, including null ad rows, while the list handed
				// over is loadedItems. The index sent as "pos" therefore comes from
				// adapter.findMatchingIndex checked against loadedItems.
				int wpos = adapter.findMatchingIndex(position, loadedItems);
				Intent intent = new Intent(SearchGIFActivity.this, GIFsDetailsActivity.class);
				intent.putExtra("pos", wpos);
				// Cleared before filling, so gifList holds only this search's results rather than
				// piling up across taps.
				AppConfig.gifList.clear();
				AppConfig.gifList.addAll(loadedItems);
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
        items = new ArrayList<WallpaperItem>();
        loadedItems = new ArrayList<WallpaperItem>();
        // UI References
        progressBar = (ProgressBar) findViewById(R.id.pb_wallcat);
        emptyView = (TextView) findViewById(R.id.tv_empty_wallcat);
        colorsLayout = (RelativeLayout) findViewById(R.id.layout_colors);
        colorsLayout.setVisibility(View.GONE);
        recyclerView = (RecyclerView) findViewById(R.id.rv_wall_by_cat);
        recyclerView.setHasFixedSize(true);
        // Three columns. Full-width rows come from the span lookup below.
        layoutManager = new GridLayoutManager(this, 3);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
		    @Override
		    public int getSpanSize(int position) {
		        // Entries with adapter.getItemViewType of 1000 or more take layoutManager.getSpanCount() spans, and all
		        // others take one. adapter is assigned in setupAdapter before being set on the
		        // RecyclerView.
		        return (adapter.getItemViewType(position) >= 1000) ? layoutManager.getSpanCount() : 1;
		    }
		});
		recyclerView.setLayoutManager(layoutManager);
		// The first load uses whatever AppConfig.searchQuery holds when the screen opens.
		loadGifs();
	}
	
	/**
	 * Each call starts a new request. onStart empties both lists and hides the grid and empty view
	 * while the progress bar shows.
	 */
	private void loadGifs() {
		if(utils.isNetworkAvailable()) {
			loader = new WallpaperListTask(new WallpaperFetchListener() {
				@Override
				public void onStart() {
					items.clear();
					loadedItems.clear();
					recyclerView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
				@Override
				public void onWallpapersLoaded(String success, String status, String resp, 
						ArrayList<WallpaperItem> wallpapers, int totalWallpapers) {
					if (success.equals("1")) {
						if (!status.equals("-1")) {
							loadedItems.addAll(wallpapers);
							if (AppConfig.isNativeAd || AppConfig.isFbNativeAd) {
								// Insert a null placeholder after every adInterval items
								for (int i=0; i < wallpapers.size(); i++) {
									items.add(wallpapers.get(i));
									// Counts results since the last placeholder. Before any null,
									// lastIndexOf returns -1, so the count is items.size(). With
									// adInterval 12, the 12th result gives (12 - 0) % 12 = 0 and a
									// null goes at index 12. The 24th result makes size 25, giving
									// (25 - 13) % 12 = 0, so another null is added.
									int adIndex = items.lastIndexOf(null);
									int newAdIndex = (items.size() - (adIndex + 1)) % adInterval;
									// No placeholder is added after the result whose index+1
									// equals totalWallpapers, the total the server reports.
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
			}, utils.getApiRequest("search_gif", 0, "", "", "", AppConfig.searchQuery.replace(" ", "%20"), 
					"", "", "", "", "", "", AppConfig.currentUser.getId(), ""));
			loader.execute();
        } else {
        	// Offline, no request is sent. The grid is rebuilt from the current lists: empty on
        	// first open, or the previous results if an earlier search succeeded.
        	setupAdapter();
        	progressBar.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * The choice rests on items, so null ad placeholders count as content.
	 */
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
	 * Builds a new adapter on each call and assigns the field before setting it on the
	 * RecyclerView, so the span lookup always has an adapter. setFirstOnly(true) plays the
	 * scale-in animation only the first time each position appears.
	 */
	public void setupAdapter() {
		adapter = new ImageWallAdapter(this, items, new ItemClickListener() {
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
        updateEmptyView();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem menuItemSearch = menu.findItem(R.id.menu_search);
        // The search view is expanded immediately and prefilled with the current query. Passing
        // false to setQuery fills the field without submitting it again.
        menuItemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menuItemSearch.getActionView();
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
        // adapter is still null if no load ever reached setupAdapter, for example when the first
        // reply failed.
        if (adapter != null)
            adapter.destroyAds();
        super.onDestroy();
    }
}
