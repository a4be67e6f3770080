/*
 * Shows the categories as a three-column grid inside the dashboard pager and opens a category's
 * wallpapers when one is tapped. onCreateView builds the helpers, the empty list and the views,
 * then calls setUserVisibleHint, which clears the list and calls loadCategories the first time the
 * page is visible. Online, a CategoryListTask callback fills the list and calls setupAdapter.
 * Offline, the list comes from dbHelper instead. setupAdapter wraps a fresh CategoryAdapter in a
 * scale-in animation, and updateEmptyState switches between the grid and the empty text, while the
 * search field filters the adapter.
 */
package app.favourite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.remote.interfaces.CategoryCallback;
import app.core.listeners.OnWallpaperClickListener;
import app.remote.items.Category;
import app.remote.tasks.CategoryListTask;

import com.prisanex.hdlivewallpaper.MainActivity;
import com.prisanex.hdlivewallpaper.R;
import com.prisanex.utils.AppHelper;
import com.prisanex.utils.AppInitializer;
import com.prisanex.utils.DisplayHelper;
import com.prisanex.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import java.util.ArrayList;

public class CategoriesFragment extends Fragment {

    private AppInitializer dbHelper;
    private AppHelper requestManager;
    private CategoryAdapter categoryAdapter;
    private ArrayList<Category> categories;
    private CircularProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private DisplayHelper prefsHelper;
    /**
     * Blocks a second load while the network request runs; the callback sets it back to false once
     * the activity is still attached.
     */
    private Boolean isLoading = false;
    Boolean isFirstLoad = true;

    public CategoriesFragment() {
    }

    /**
     * Walks the full categories list from the start and returns the index whose id equals catId,
     * or 0 when none matches. The click handler resolves the tapped id here so it reads id and
     * name from the full list rather than by adapter position; for example, if the adapter shows
     * only the list's third category, the id at position 0 maps to index 2.
     */
    private int indexOfCategory(String catId) {
        for (int i = 0; i < categories.size(); i++) {
            if (catId.equals(categories.get(i).getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Network availability picks the source: online, the task reports back through the callback
     * below; offline, the cached list from dbHelper replaces the field outright and the grid is
     * built only when that list is non-null.
     */
    private void loadCategories() {
        if (requestManager.isNetworkAvailable()) {

            new CategoryListTask(getActivity(), new CategoryCallback() {
                @Override
                public void onCategoriesLoaded(String result, String status, String message, ArrayList<Category> categories) {

                    // When getActivity() is null the callback stops early, leaving the progress bar and
                    // isLoading untouched.
                    if (getActivity() == null) {
                        return;
                    }
                    // result tells whether the response was read at all; a status of "-1" shows an
                    // error dialog with the server's message instead of filling the grid.
                    if (result.equals("1")) {
                        if (!status.equals("-1")) {
                            // This is the field list, not the callback parameter that shadows it.
                            // setUserVisibleHint clears it before each load, so addAll does not duplicate entries.
                            CategoriesFragment.this.categories.addAll(categories);
                            setupAdapter();
                        } else {
                            requestManager.showErrorDialog(getString(R.string.error_unauth_access), message);
                        }

                    } else {
                        // The list was cleared before the load, so after a failed request this
                        // normally shows the empty text.
                        updateEmptyState();
                    }
                    // Runs for every outcome once the activity exists, so the isLoading guard in
                    // setUserVisibleHint stops blocking.
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }

                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, requestManager.getApiRequest("get_category", 0, "", prefsHelper.getWallType(), "", "", "", "", "", "", "", "", "", "")).execute();

        } else {
            categories = dbHelper.getCategories();
            if (categories != null) {
                setupAdapter();
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called after each adapter rebuild and after a failed request; an empty list hides the grid
     * behind the empty text, anything else shows the grid.
     */
    private void updateEmptyState() {

        if (categories.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

    }

    // Loads the categories the first time the page becomes visible
    @Override
    public void setUserVisibleHint(boolean isUserVisibleHint) {
        if (isUserVisibleHint) {
            // isFirstLoad flips before the load starts, so later visibility changes never reload,
            // even after a failed request. Before the view exists, onCreateView loads instead.
            if (isFirstLoad && !isLoading && categories != null) {
                isLoading = true;
                isFirstLoad = false;
                // Emptying the list and notifying any existing adapter keeps old rows off screen
                // while the new load runs.
                categories.clear();
                if (categoryAdapter != null) {
                    categoryAdapter.notifyDataSetChanged();
                }
                loadCategories();
            }
        }
        super.setUserVisibleHint(isUserVisibleHint);
    }

    /**
     * Replaces the RecyclerView's adapter on every call, always over the same categories list,
     * then refreshes the empty state.
     */
    public void setupAdapter() {
        categoryAdapter = new CategoryAdapter(getActivity(), categories);
        final AnimationAdapter animationAdapt = new ScaleInAnimationAdapter(categoryAdapter);
        // Each item scales in only the first time it is bound, not again when scrolled back into
        // view; 500 ms with an overshoot tension of 0.9.
        animationAdapt.setFirstOnly(true);
        animationAdapt.setDuration(500);
        animationAdapt.setInterpolator(new OvershootInterpolator(0.9F));
        recyclerView.setAdapter(animationAdapt);
        updateEmptyState();
    }

    // handle user query
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning true consumes the submit so the SearchView takes no default action;
            // filtering already happens as the text changes.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Filters only while the search field is expanded and an adapter exists;
            // categoryAdapter stays null until the first setupAdapter call.
            if (!searchView.isIconified() && categoryAdapter != null) {
                categoryAdapter.getFilter().filter(query);
                categoryAdapter.notifyDataSetChanged();
            }
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removing what the menu already holds before inflating means the search item appears
        // once.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Shown in the bar when room allows; its SearchView expands in place and collapses back to
        // the icon.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        // Opens the tapped category: builds CategoryWallpapersFragment with cid, cname and an
        // empty from, hides the parent dashboard and adds the new fragment over frame_layout in
        // the parent's fragment manager; the back-stack entry lets the back key remove it and show
        // the dashboard again.
        OnWallpaperClickListener mListener = new OnWallpaperClickListener() {
            @Override
            public void onClick(int position, String type) {

                int posi = indexOfCategory(categoryAdapter.getCategoryId(position));
                
                Fragment fragment = new CategoryWallpapersFragment();
                Bundle args = new Bundle();
                args.putString("cid", categories.get(posi).getId());
                args.putString("cname", categories.get(posi).getName());
                args.putString("from", "");
                fragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
                transaction.hide(getParentFragment());
                // The category name is used as the transaction tag, as the argument to addToBackStack, and as
                // the title.
                transaction.add(R.id.frame_layout, fragment, categories.get(posi).getName());
                transaction.addToBackStack(categories.get(posi).getName());
                // commitAllowingStateLoss commits even after the activity has saved its state
                // instead of throwing.
                transaction.commitAllowingStateLoss();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(categories.get(posi).getName());
            }
        };

        prefsHelper = new DisplayHelper(getActivity());
        dbHelper = new AppInitializer(getActivity());

        // mListener is handed to requestManager here; the touch listener below passes each tapped
        // grid position to requestManager.handleItemClick.
        requestManager = new AppHelper(getActivity(), mListener);
        categories = new ArrayList<>();

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_cat);
        emptyView = (TextView) rootView.findViewById(R.id.tv_empty_cat);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cat);
        // Three columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                requestManager.handleItemClick(position, "");
            }
        }));
        // Lets onCreateOptionsMenu add the search item for this page.
        setHasOptionsMenu(true);
        // A page shown before its view existed, or whose view was rebuilt, loads now.
        isFirstLoad = true;
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return rootView;
    }
}
