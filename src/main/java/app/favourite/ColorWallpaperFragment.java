/*
 * Shows a grid of wallpapers filtered by colors the user picks, fetched one page at a time from a
 * remote API. onCreateView wires the views, sets the column count from the stored wall type,
 * builds the color strip and starts the first load. Each result is appended to wallpapers, which
 * may also hold null ad slots, and to allWallpapers, which holds only items; then page is advanced
 * and the grid adapter is created or refreshed. Scrolling near the end loads further pages with
 * refreshing set, and the Go button resets the lists and paging state and reloads from page 1.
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
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.EndlessScrollListener;
import com.prisanex.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import app.adapter.ColorAdapter;
import app.adapter.WallpaperAdapter2;
import app.wallpaper.interfaces.ItemClickListener;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.callback.OnWallpapersLoadedListener;
import app.remote.items.Wallpaper;
import app.remote.tasks.WallpaperListTask2;

import java.util.ArrayList;

public class ColorWallpaperFragment extends Fragment {

	/**
	 * Created once per reset in setupWallpaperList and wraps the wallpapers list itself, so later
	 * appends show up after notifyDataSetChanged.
	 */
	private WallpaperAdapter2 wallpaperAdapter;
	private RecyclerView colorRecycler;
	private RecyclerView wallRecycler;
	private int page = 1;
	private CircularProgressBar progressBar;
	private TextView emptyView;
	private Boolean loading;
	private String wallType;
	private AppHelper wallpaperRequest;
	private AppInitializer wallpaperApi;
	private com.prisanex.utils.DisplayHelper wallTypePrefs;
	/**
	 * Display list; when native ads are on it holds null entries where ad rows go.
	 */
	private ArrayList<Wallpaper> wallpapers;
	/**
	 * Items only, without ad slots; compared with the server's totalItemCount and copied to the
	 * details screen.
	 */
	private ArrayList<Wallpaper> allWallpapers;
	/**
	 * False makes the next setupWallpaperList build a new adapter; true only notifies the existing
	 * one. Scroll loads set it, Go clears it.
	 */
	private Boolean refreshing = false;
	/**
	 * Set when a page comes back empty or the network is missing, and blocks further scroll loads
	 * until Go resets it.
	 */
	private Boolean endReached = false;
	private GridLayoutManager gridLayoutManager;
	private FloatingActionButton scrollFab;
	private ColorAdapter colorAdapter;
	/**
	 * Selection read from the color adapter when Go is pressed and sent with every request.
	 */
	private String colorIds = "";
	private Button goButton;
	private RelativeLayout colorsLayout;
	/**
	 * Number of items between null ad slots; onCreateView may replace the default.
	 */
	private int adInterval = 12;

	public ColorWallpaperFragment() {
	}
	/**
	 * Requests the current page for wallType and colorIds; without network it shows whatever is
	 * already listed and stops paging.
	 */
	private void loadWallpapers() {
		if (wallpaperRequest.isNetworkAvailable()) {
			String queryString = wallpaperApi.getRecentIds(wallType, colorIds);

			WallpaperListTask2 wallpaperListTask = new WallpaperListTask2(
					new OnWallpapersLoadedListener() {

						@Override
						public void onStart() {
							// The spinner appears only while the grid is still empty, so later
							// pages do not cover it.
							if (wallpapers.size() == 0) {
								progressBar.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onResult(String success, String errorCode,
											 String errorMessage,
											 final ArrayList<Wallpaper> itemList, int totalItemCount) {
							// The result can arrive after the fragment is detached; getActivity is
							// then null and getString would fail.
							if (getActivity() != null) {
								if (success.equals("1")) {
									// An error code of -1 shows the unauthorized dialog and leaves
									// the list untouched.
									if (errorCode.equals("-1")) {
										wallpaperRequest.showErrorDialog(
												getString(R.string.error_unauth_access),
												errorMessage);
									} else {
										if (itemList.size() != 0) {
											// List changes and adapter setup run on the UI thread,
											// after the spinner and loading flag below are already
											// reset.
											getActivity().runOnUiThread(
													new Runnable() {

														@Override
														public void run() {
															allWallpapers.addAll(itemList);
															for (int i = 0; i < itemList.size(); i++) {
																wallpapers.add(itemList.get(i));

																if (AppConfig.isNativeAd
																		|| AppConfig.isFbNativeAd) {
																	// With no null yet, lastIndexOf returns -1, so
																	// itemsOnLastPage equals the size: after the 12th
																	// item it is 12, 12 % 12 is 0, and a slot is added.
																	int lastIndex = wallpapers.lastIndexOf(null);
																	int itemsOnLastPage = wallpapers.size() - (lastIndex + 1);

																	// After every adInterval items a null separator is
																	// appended. With adInterval 12, the 12th item since
																	// the last null gets one, unless it ends the batch
																	// and allWallpapers has reached totalItemCount.
																	if ((itemsOnLastPage % adInterval) == 0) {
																		if ((itemList.size() - 1 != i) || (allWallpapers.size() != totalItemCount)) {
																			wallpapers.add(null);
																		}
																	}
																}
															}

															// Advanced only after a non-empty batch, so the next
															// load asks for the following page.
															page++;
															setupWallpaperList();
														}
													});
										} else {
											// An empty batch means there are no more pages.
											endReached = true;
											try {
												// If the very first load is empty no adapter exists
												// yet; the exception from the null adapter is caught
												// here.
												wallpaperAdapter.showEndOfList();
											} catch (Exception e) {
												e.printStackTrace();
											}

											updateEmptyState();
										}
									}
								} else {
									// A failed request only refreshes the empty view; endReached
									// stays false, so scrolling can retry.
									updateEmptyState();
								}

								progressBar.setVisibility(View.GONE);
								loading = false;
							}
						}
					}, wallpaperRequest.getApiRequest(
					"get_recent_post", page, queryString, wallType,
					"", "", "", "", "", "", "", "",
					AppConfig.currentUser.getId(), "wallpaper"));
			wallpaperListTask.execute();
		} else {
			setupWallpaperList();
			endReached = true;
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the grid adapter with its scale-in animation, or, during scroll loads, only tells the
	 * existing adapter the list grew.
	 */
	public void setupWallpaperList() {
		if (!refreshing) {
			wallpaperAdapter = new WallpaperAdapter2(getActivity(),
                    wallType, wallpapers, new ItemClickListener() {

				@Override
				public void onItemClick(int position) {
					// Clicks go to wallpaperRequest, which was built with the
					// OnWallpaperClickListener from onCreateView.
					wallpaperRequest.handleItemClick(position, "");
				}
			});

			AnimationAdapter animationAdapter = new ScaleInAnimationAdapter(wallpaperAdapter);
            // Each position animates only the first time it is shown, not when it is recycled.
            animationAdapter.setFirstOnly(true);
			animationAdapter.setDuration(500);
			animationAdapter.setInterpolator(new OvershootInterpolator(0.9f));
			wallRecycler.setAdapter(animationAdapter);

			updateEmptyState();
		} else {
			wallpaperAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The color strip is used only when colors are enabled and the list is non-empty; otherwise
	 * its layout is hidden.
	 */
	private void setupColors() {
		if (AppConfig.colorsEnabled && AppConfig.colorList.size() > 0) {
			colorRecycler.setHasFixedSize(true);
			LinearLayoutManager colorLayoutManager = new LinearLayoutManager(
					getActivity(), LinearLayoutManager.HORIZONTAL, false);
			colorRecycler.setLayoutManager(colorLayoutManager);
			colorRecycler.setNestedScrollingEnabled(false);
			colorAdapter = new ColorAdapter(getActivity(),
                    AppConfig.colorList);
			colorRecycler.setAdapter(colorAdapter);

			goButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starting over: clear both lists, reset page, end and refresh flags, then
					// load page 1 so a fresh adapter is built.
					colorIds = colorAdapter.getSelectedColorIds();
					wallpapers.clear();
					allWallpapers.clear();
					// Null until the first successful load has created the adapter.
					if (wallpaperAdapter != null) {
						wallpaperAdapter.notifyDataSetChanged();
					}
					page = 1;
					refreshing = false;
					endReached = false;
					loadWallpapers();
				}
			});

			colorRecycler.addOnItemTouchListener(new RecyclerItemClickListener(
					getActivity(), new RecyclerItemClickListener.OnItemClickListener() {

				@Override
				public void onItemClick(View view, int position) {
					// A tap only toggles the selection; nothing reloads until Go is pressed.
					colorAdapter.toggleColor(position);
				}
			}));
		} else {
			colorsLayout.setVisibility(View.GONE);
		}
	}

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
	 * The query is handed to SearchWallActivity through AppConfig.searchQuery, not through the
	 * intent.
	 */
	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			AppConfig.searchQuery = query;
			Intent searchIntent = new Intent(getActivity(), SearchWallActivity.class);
			startActivity(searchIntent);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Returning false leaves text changes to the SearchView's default handling.
			return false;
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first drops any items already in the menu, so only the search item inflated
		// below remains.
		menu.clear();
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_search, menu);
		menu.findItem(R.id.menu_search).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search)
				.getActionView();
		searchView.setOnQueryTextListener(queryListener);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * Initializing views & their components
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wallpaper, container,
				false);

		// adInterval stays at 12 unless a native ad setting supplies its own value.
		if (AppConfig.isNativeAd) {
			adInterval = AppConfig.nativeAdClickCount;
		} else if (AppConfig.isFbNativeAd) {
			adInterval = AppConfig.fbNativeAdClickCount;
		}

		wallTypePrefs = new com.prisanex.utils.DisplayHelper(getActivity());
		wallpaperApi = new AppInitializer(getActivity());
		goButton = (Button) rootView.findViewById(R.id.button_colors_go);
		colorRecycler = (RecyclerView) rootView.findViewById(R.id.rv_wall_colors);
		// The column count is set later, once wallType is known.
		gridLayoutManager = new GridLayoutManager(getActivity(), 3);
		OnWallpaperClickListener onItemClickListener = new OnWallpaperClickListener() {

			@Override
			public void onClick(int position, String type) {
				Intent detailsIntent = new Intent(getActivity(),
						WallPaperDetailsActivity.class);
				// Adapter positions can count null ad slots, so getIndexOf maps the position
				// against allWallpapers, which has none.
				detailsIntent.putExtra("pos", wallpaperAdapter.getIndexOf(
						position, allWallpapers));
				detailsIntent.putExtra("pos_type", 4);
				detailsIntent.putExtra("page", page);
				detailsIntent.putExtra("wallType", wallType);
				detailsIntent.putExtra("color_ids", colorIds);
				// The details screen receives the full item list through AppConfig.detailWallpapers,
				// not through the intent.
				AppConfig.detailWallpapers.clear();
				// The shared list is replaced, not appended, so the details screen sees only this
				// fragment's items.
				AppConfig.detailWallpapers.addAll(allWallpapers);
				startActivity(detailsIntent);
			}
		};
		wallpaperRequest = new AppHelper(getActivity(), onItemClickListener);
		wallpapers = new ArrayList<Wallpaper>();
		allWallpapers = new ArrayList<Wallpaper>();
		scrollFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_wall);
		emptyView = (TextView) rootView.findViewById(R.id.tv_empty_wall);
		colorsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_colors);
		wallRecycler = (RecyclerView) rootView.findViewById(R.id.rv_wall);
		wallRecycler.setHasFixedSize(true);

		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// View types of 1000 or more and loading rows fill the whole row, e.g. all 3 cells
				// in portrait or 2 in landscape.
				boolean isWallpaperView = wallpaperAdapter.getItemViewType(position) < 1000;
				boolean isLoading = wallpaperAdapter.isLoadingRow(position);

				// Regular items take one cell, every other row spans the full width
				if (isWallpaperView && !isLoading) {
					return 1;
				} else {
					return gridLayoutManager.getSpanCount();
				}
			}
		});

		wallRecycler.setLayoutManager(gridLayoutManager);
		wallRecycler.setNestedScrollingEnabled(false);

		// The listener's own page argument is ignored; loadWallpapers uses the field.
		wallRecycler.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				if (!endReached) {
					// The load waits 1000 ms and runs with refreshing set, so the existing adapter
					// is notified instead of replaced.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							refreshing = true;
							loadWallpapers();
						}
					}, 1000);
				} else {
					wallpaperAdapter.showEndOfList();
				}

			}
		});

		wallRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int pastVisiblesItems = gridLayoutManager
						.findFirstVisibleItemPosition();

				// The scroll-to-top button appears once the first visible position is past 6, e.g.
				// at 7.
				if (pastVisiblesItems > 6) {
					scrollFab.show();
				} else {
					scrollFab.hide();
				}
			}
		});

		scrollFab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				wallRecycler.smoothScrollToPosition(0);
			}
		});
		setupColors();

		// Read before the first load because both the query and the column count depend on it:
		// landscape gets 2 columns, anything else 3.
		wallType = wallTypePrefs.getWallType();

		if (wallType.equals(getString(R.string.landscape))) {
			gridLayoutManager.setSpanCount(2);
		} else {
			gridLayoutManager.setSpanCount(3);
		}

		// First request, for page 1 with an empty color selection.
		loadWallpapers();
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Ads are released only if an adapter was ever created.
		if (wallpaperAdapter != null) {
			wallpaperAdapter.destroyAds();
		}
		super.onDestroy();
	}
}
